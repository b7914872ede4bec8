// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.commit;

public class CommitFile {
	private final String name;

	/** name is the path of the file in the repository. */
	public CommitFile(String name) {
		this.name = name;
	}

	public String getCleanName() {
		return name;
	}
}
