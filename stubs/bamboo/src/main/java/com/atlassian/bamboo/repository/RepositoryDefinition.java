// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.repository;

import java.util.Properties;

public class RepositoryDefinition {
	private final long id;
	private final String name;
	private final Properties configuration;

	public RepositoryDefinition(long id, String name, Properties configuration) {
		this.id = id;
		this.name = name;
		this.configuration = configuration;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Properties getConfiguration() {
		return configuration;
	}
}
