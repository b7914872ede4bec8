// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.author;

/** Authors with the same name are one author. */
public class Author {
	private final String name;

	public Author(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Author && name.equals(((Author) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
