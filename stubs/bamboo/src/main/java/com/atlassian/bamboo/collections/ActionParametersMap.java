// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.collections;

import java.util.Map;

/** The fields of a submitted form. */
public class ActionParametersMap {
	private final Map<?, ?> parameters;

	public ActionParametersMap(Map<?, ?> parameters) {
		this.parameters = parameters;
	}

	public String getString(String key) {
		Object value = parameters.get(key);
		return value == null ? null : value.toString();
	}

	/** A checked box sends "true". */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
}
