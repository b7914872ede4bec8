<#assign p = "be.evvero.bamboo.plugins.csc.">
<#assign fields = {"path": "Source location", "filter.incl": "Include filter", "filter.excl": "Exclude filter",
	"src": "Create a source delta archive", "src.artefact": "Source archive name", "src.mapping": "Source folder prefixes",
	"class": "Create a class delta archive", "class.artefact": "Class archive name", "class.location": "Class location",
	"class.mapping": "Class folder prefixes"}>
<#function value name><#return (.data_model[p + name])!""></#function>
