<#include "changeSetCollectorFields.ftlh">
<label>Repository <select name="${p}repo">
<#list repositories as id, name>
	<option value="${id}"<#if id == value("repo")> selected</#if>>${name}</option>
</#list>
</select></label>
<#list fields as name, label>
<#if name == "src" || name == "class">
<label><input type="checkbox" name="${p}${name}" value="true"<#if value(name) == "true"> checked</#if>> ${label}</label>
<#else>
<label>${label} <input type="text" name="${p}${name}" value="${value(name)}"></label>
</#if>
</#list>
