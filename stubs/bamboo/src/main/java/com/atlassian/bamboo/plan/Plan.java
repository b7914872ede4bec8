// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.repository.RepositoryDefinition;

import java.util.List;

public class Plan {
	final List<RepositoryDefinition> repositoryDefinitions;

	public Plan(List<RepositoryDefinition> repositoryDefinitions) {
		this.repositoryDefinitions = repositoryDefinitions;
	}
}
