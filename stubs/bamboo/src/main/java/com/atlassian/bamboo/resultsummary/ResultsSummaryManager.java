// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.resultsummary;

public interface ResultsSummaryManager {
	/** null when no result has that key. */
	ResultsSummary getResultsSummary(String planResultKey);
}
