// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

public interface TaskType {
	TaskResult execute(TaskContext taskContext) throws TaskException;
}
