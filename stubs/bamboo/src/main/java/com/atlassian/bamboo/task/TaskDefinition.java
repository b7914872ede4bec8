// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

import java.util.Map;

public class TaskDefinition {
	private final Map<String, String> configuration;

	public TaskDefinition(Map<String, String> configuration) {
		this.configuration = configuration;
	}

	public Map<String, String> getConfiguration() {
		return configuration;
	}
}
