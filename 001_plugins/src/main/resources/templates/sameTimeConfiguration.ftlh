<form method="post" action="saveSameTimeConfiguration.action">
<#list {"stServer": "SameTime server", "stUser": "SameTime user", "stPassword": "Password"} as name, label>
	<label>${label} <#if name == "stPassword"><input type="password" name="${name}"><#else><input type="text" name="${name}" value="${action[name]!}"></#if></label>
<#list (action.fieldErrors[name])![] as error>
	<span class="error">${error}</span>
</#list>
</#list>
	<input type="submit" value="Save">
</form>
