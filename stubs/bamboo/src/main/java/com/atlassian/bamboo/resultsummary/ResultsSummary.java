// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.author.Author;

import java.util.Set;

public class ResultsSummary {
	private final Set<Author> uniqueAuthors;

	public ResultsSummary(Set<Author> uniqueAuthors) {
		this.uniqueAuthors = uniqueAuthors;
	}

	public Set<Author> getUniqueAuthors() {
		return uniqueAuthors;
	}
}
