<#include "changeSetCollectorFields.ftlh">
<dl>
	<dt>Repository</dt><dd>${repositories[value("repo")]!value("repo")}</dd>
<#list fields as name, label>
	<dt>${label}</dt><dd>${value(name)}</dd>
</#list>
</dl>
