// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
	private static final long serialVersionUID = 1L;
}
