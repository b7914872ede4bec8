// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

/** A task's stored configuration. */
public class ConfigurationMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public ConfigurationMap(Map<String, String> configuration) {
		super(configuration);
	}

	/** null when the key holds no value. */
	public Boolean getAsBoolean(String key) {
		String value = get(key);
		return value == null ? null : Boolean.valueOf(value);
	}
}
