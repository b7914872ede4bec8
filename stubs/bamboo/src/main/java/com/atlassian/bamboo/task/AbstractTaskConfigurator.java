// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/** Base of a task's form: it stores nothing and checks nothing of its own. */
public abstract class AbstractTaskConfigurator {
	public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
		return new HashMap<String, String>();
	}

	public void populateContextForCreate(Map<String, Object> context) {
	}

	public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
	}

	public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition) {
	}

	public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
	}
}
