/*
 * Backs the form of a Bamboo task that collects changed files. generateTaskConfigMap copies every
 * form field into the stored task configuration. The create, edit and view methods fill the form
 * context with defaults or stored values, after populateRepositoryList has put the plan's
 * repositories there for selection. validate checks the source fields only when the source flag is
 * set, and the class fields only when the class flag is set. Error text comes from the text
 * provider, so setTextProvider must run before any check can report an error.
 */
package be.evvero.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanHelper;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.util.BambooFilenameUtils;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.Maps;
import com.opensymphony.xwork.TextProvider;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeSetCollectorConfigurator extends AbstractTaskConfigurator{
	/**
	 * Each key is used three ways: in the action parameters, in the stored configuration and in
	 * the form context. With ".error" appended, the same key names the message looked up for a
	 * failed check.
	 */
	public static final String CSC_CLASS = "be.evvero.bamboo.plugins.csc.class";
	public static final String CSC_REPO = "be.evvero.bamboo.plugins.csc.repo";
	public static final String CSC_CLASS_ARTEFACT = "be.evvero.bamboo.plugins.csc.class.artefact";
	public static final String CSC_CLASS_LOCATION = "be.evvero.bamboo.plugins.csc.class.location";
	public static final String CSC_CLASS_MAPPING = "be.evvero.bamboo.plugins.csc.class.mapping";
	public static final String CSC_SRC = "be.evvero.bamboo.plugins.csc.src";
	public static final String CSC_SRC_ARTEFACT = "be.evvero.bamboo.plugins.csc.src.artefact";
	public static final String CSC_SRC_MAPPING = "be.evvero.bamboo.plugins.csc.src.mapping";
	public static final String CSC_PATH = "be.evvero.bamboo.plugins.csc.path";
	public static final String CSC_FILTER_INCL = "be.evvero.bamboo.plugins.csc.filter.incl";
	public static final String CSC_FILTER_EXCL = "be.evvero.bamboo.plugins.csc.filter.excl";
	
	/**
	 * Context key under which the map of repository id strings to names is exposed to the form.
	 */
	private static final String CSC_REPOSITORY_SELECTION = "repositories";
	/**
	 * Stays null until setTextProvider is called, and both check methods dereference it as soon as
	 * a field fails.
	 */
	private TextProvider textProvider;
	

	/**
	 * map any applicable params passed from the action's fields to the configuration map (which is stored by bamboo)
	 */
	@NotNull
	@Override
	public Map<String, String> generateTaskConfigMap(@NotNull ActionParametersMap params,
			@Nullable TaskDefinition previousTaskDefinition) {
		//after calling super, this map will be pre-populated with entries
		final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		// Each field is copied as given, with no trimming or defaulting; defaults exist only in
		// populateContextForCreate.
		config.put(CSC_PATH, params.getString(CSC_PATH));
		config.put(CSC_FILTER_INCL, params.getString(CSC_FILTER_INCL));
		config.put(CSC_FILTER_EXCL, params.getString(CSC_FILTER_EXCL));
		config.put(CSC_REPO, params.getString(CSC_REPO));
		config.put(CSC_SRC, params.getString(CSC_SRC));
		config.put(CSC_SRC_ARTEFACT, params.getString(CSC_SRC_ARTEFACT));
		config.put(CSC_SRC_MAPPING, params.getString(CSC_SRC_MAPPING));
		config.put(CSC_CLASS, params.getString(CSC_CLASS));
		config.put(CSC_CLASS_ARTEFACT, params.getString(CSC_CLASS_ARTEFACT));
		config.put(CSC_CLASS_LOCATION, params.getString(CSC_CLASS_LOCATION));
		config.put(CSC_CLASS_MAPPING, params.getString(CSC_CLASS_MAPPING));
		return config;
	}

	public void populateContextForCreate(@NotNull Map<String, Object> context)
	{
		populateRepositoryList(context);
    
		context.put(CSC_PATH, "");
		context.put(CSC_FILTER_INCL, "**/*.java");
		context.put(CSC_FILTER_EXCL, "");
		context.put(CSC_REPO, "");
		context.put(CSC_SRC, "");
		context.put(CSC_SRC_ARTEFACT, "srcDelta.zip");
		context.put(CSC_SRC_MAPPING, "src, test");
		context.put(CSC_CLASS, "");
		context.put(CSC_CLASS_ARTEFACT, "classDelta.jar");
		context.put(CSC_CLASS_LOCATION, "classes");
		context.put(CSC_CLASS_MAPPING, "src, test");
	}
  
	/**
	 * when the stored config is loaded (e.g. at time of edit task),
	 * the context is keyed by the same names as the task configuration
	 */
	public void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition)
	{
		// Values come straight from the stored configuration, so a key missing there is put into
		// the context as null.
		populateRepositoryList(context);
		context.put(CSC_PATH, 	taskDefinition.getConfiguration().get(CSC_PATH));
		context.put(CSC_FILTER_INCL, 	taskDefinition.getConfiguration().get(CSC_FILTER_INCL));
		context.put(CSC_FILTER_EXCL, 	taskDefinition.getConfiguration().get(CSC_FILTER_EXCL));
		context.put(CSC_REPO, taskDefinition.getConfiguration().get(CSC_REPO));
		context.put(CSC_SRC, taskDefinition.getConfiguration().get(CSC_SRC));
		context.put(CSC_SRC_ARTEFACT, taskDefinition.getConfiguration().get(CSC_SRC_ARTEFACT));
		context.put(CSC_SRC_MAPPING, taskDefinition.getConfiguration().get(CSC_SRC_MAPPING));
		context.put(CSC_CLASS, taskDefinition.getConfiguration().get(CSC_CLASS));
		context.put(CSC_CLASS_ARTEFACT, taskDefinition.getConfiguration().get(CSC_CLASS_ARTEFACT));
		context.put(CSC_CLASS_LOCATION, taskDefinition.getConfiguration().get(CSC_CLASS_LOCATION));
		context.put(CSC_CLASS_MAPPING, taskDefinition.getConfiguration().get(CSC_CLASS_MAPPING));
	}

	@Override
	public void populateContextForView(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition)
	{
		populateRepositoryList(context);
		// The stored values are put after the superclass call, so they replace anything it added
		// under the same keys.
		super.populateContextForView(context, taskDefinition);
		context.put(CSC_PATH, 	taskDefinition.getConfiguration().get(CSC_PATH));
		context.put(CSC_FILTER_INCL, 	taskDefinition.getConfiguration().get(CSC_FILTER_INCL));
		context.put(CSC_FILTER_EXCL, 	taskDefinition.getConfiguration().get(CSC_FILTER_EXCL));
		context.put(CSC_REPO, taskDefinition.getConfiguration().get(CSC_REPO));
		context.put(CSC_SRC, taskDefinition.getConfiguration().get(CSC_SRC));
		context.put(CSC_SRC_ARTEFACT, taskDefinition.getConfiguration().get(CSC_SRC_ARTEFACT));
		context.put(CSC_SRC_MAPPING, taskDefinition.getConfiguration().get(CSC_SRC_MAPPING));
		context.put(CSC_CLASS, taskDefinition.getConfiguration().get(CSC_CLASS));
		context.put(CSC_CLASS_ARTEFACT, taskDefinition.getConfiguration().get(CSC_CLASS_ARTEFACT));
		context.put(CSC_CLASS_LOCATION, taskDefinition.getConfiguration().get(CSC_CLASS_LOCATION));
		context.put(CSC_CLASS_MAPPING, taskDefinition.getConfiguration().get(CSC_CLASS_MAPPING));
	}

	@Override
	public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection)
	{
		super.validate(params, errorCollection);
		// When the source flag is off, its fields are not checked at all, so an empty or absolute
		// artefact name can still be saved.
		if (params.getBoolean(CSC_SRC)) {
			checkRequiredValue(params, errorCollection, CSC_SRC_ARTEFACT);
			// Both checks can add an error to the same field. For example, an absolute path passes
			// the required check but still fails here.
			checkNotAbsolutePath(params, errorCollection, CSC_SRC_ARTEFACT);
		}
		if (params.getBoolean(CSC_CLASS)) {
			checkRequiredValue(params, errorCollection, CSC_CLASS_ARTEFACT);
			checkNotAbsolutePath(params, errorCollection, CSC_CLASS_ARTEFACT);
			checkRequiredValue(params, errorCollection, CSC_CLASS_LOCATION);
			checkNotAbsolutePath(params, errorCollection, CSC_CLASS_LOCATION);
		}
	}
  
	/**
	 * StringUtils.isEmpty treats only null and "" as missing, so a value made only of spaces
	 * passes this check.
	 */
	private void checkRequiredValue(ActionParametersMap params, ErrorCollection errorCollection, String fieldName)
	{
		if (StringUtils.isEmpty(params.getString(fieldName)))
		{
			// The message key is the field name plus ".error", e.g.
			// "be.evvero.bamboo.plugins.csc.src.artefact.error". The fallback text is used when
			// the provider returns null.
			String errLabelName = fieldName + ".error";
			String text = textProvider.getText(errLabelName);
			errorCollection.addError(fieldName, text != null ? text : "Please provide a value for the field.");
		}
	}
	
	/**
	 * The task resolves these names as working directory + "/" + value, which is why absolute
	 * paths are rejected. This check looks up the same message key as checkRequiredValue.
	 */
	private void checkNotAbsolutePath(ActionParametersMap params, ErrorCollection errorCollection, String fieldName)
	{
		if (BambooFilenameUtils.isPathAbsolute(params.getString(fieldName))) {
			String errLabelName = fieldName + ".error";
			String text = textProvider.getText(errLabelName);
			errorCollection.addError(fieldName, text != null ? text : "Please provide a value for the field.");
		}
	}

	/**
	 * The plan is read from the context entry "plan". A linked map keeps the order PlanHelper
	 * returns, so the choice list shows repositories in that order. Ids become decimal strings,
	 * for example id 42 named "trunk" gives "42" → "trunk", which the task later turns back into a
	 * number with Long.parseLong.
	 */
	private void populateRepositoryList(@NotNull Map<String, Object> context) {
		Plan plan = (Plan)context.get("plan");
		Collection<RepositoryDefinition> repositoryDefinitions = PlanHelper.getRepositoryDefinitions(plan);
		Map<String, String> repositoryMap = Maps.newLinkedHashMap();
		for (RepositoryDefinition repositoryDefinition : repositoryDefinitions)
		{
			String idString = Long.toString(repositoryDefinition.getId());
			final String name = repositoryDefinition.getName();
			repositoryMap.put(idString, name);
		}
		context.put(CSC_REPOSITORY_SELECTION, repositoryMap);
	}

	/**
	 * Supplies the provider used to look up error text in both check methods.
	 */
	public void setTextProvider(TextProvider textProvider)
	{
		this.textProvider = textProvider;
	}
}
