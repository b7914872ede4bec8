// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.commit;

import com.atlassian.bamboo.author.Author;

import java.util.List;

public class CommitContext {
	private final Author author;
	private final List<CommitFile> files;

	public CommitContext(Author author, List<CommitFile> files) {
		this.author = author;
		this.files = files;
	}

	public Author getAuthor() {
		return author;
	}

	public List<CommitFile> getFiles() {
		return files;
	}
}
