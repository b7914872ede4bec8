// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

/**
 * Bamboo's TaskContext is an interface the host implements; this stub is a class holding
 * constructor-given values.
 */
public class TaskContext {
	private final BuildLogger buildLogger;
	private final ConfigurationMap configurationMap;
	private final BuildContext buildContext;
	private final File workingDirectory;

	public TaskContext(BuildLogger buildLogger, ConfigurationMap configurationMap, BuildContext buildContext, File workingDirectory) {
		this.buildLogger = buildLogger;
		this.configurationMap = configurationMap;
		this.buildContext = buildContext;
		this.workingDirectory = workingDirectory;
	}

	public BuildLogger getBuildLogger() {
		return buildLogger;
	}

	public ConfigurationMap getConfigurationMap() {
		return configurationMap;
	}

	public BuildContext getBuildContext() {
		return buildContext;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}
}
