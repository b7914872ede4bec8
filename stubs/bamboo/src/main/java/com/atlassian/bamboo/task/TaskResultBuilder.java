// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
	private TaskResult result;

	public static TaskResultBuilder create(TaskContext taskContext) {
		return new TaskResultBuilder();
	}

	public TaskResultBuilder success() {
		result = TaskResult.SUCCESS;
		return this;
	}

	public TaskResultBuilder failed() {
		result = TaskResult.FAILED;
		return this;
	}

	public TaskResult build() {
		return result;
	}
}
