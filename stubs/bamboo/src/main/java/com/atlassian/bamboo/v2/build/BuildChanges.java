// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.commit.CommitContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The commits of a build, per repository id. */
public class BuildChanges {
	private final Map<Integer, List<CommitContext>> changes = new TreeMap<Integer, List<CommitContext>>();

	public void addChange(int repositoryId, CommitContext commit) {
		changes.computeIfAbsent(repositoryId, id -> new ArrayList<CommitContext>()).add(commit);
	}

	public List<CommitContext> getChanges(int repositoryId) {
		return changes.getOrDefault(repositoryId, new ArrayList<CommitContext>());
	}

	public List<CommitContext> getChanges() {
		List<CommitContext> all = new ArrayList<CommitContext>();
		changes.values().forEach(all::addAll);
		return all;
	}
}
