// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.repository.RepositoryDefinition;

import java.util.Map;

/**
 * Holds just the repository map and build changes passed in, returned unchanged by the getters.
 */
public class BuildContext {
	private final Map<Long, RepositoryDefinition> repositoryDefinitionMap;
	private final BuildChanges buildChanges;

	public BuildContext(Map<Long, RepositoryDefinition> repositoryDefinitionMap, BuildChanges buildChanges) {
		this.repositoryDefinitionMap = repositoryDefinitionMap;
		this.buildChanges = buildChanges;
	}

	public Map<Long, RepositoryDefinition> getRepositoryDefinitionMap() {
		return repositoryDefinitionMap;
	}

	public BuildChanges getBuildChanges() {
		return buildChanges;
	}
}
