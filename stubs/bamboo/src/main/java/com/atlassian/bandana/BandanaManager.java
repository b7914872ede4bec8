// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bandana;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings kept in memory, per context and key. */
public class BandanaManager {
	private final Map<List<Object>, Object> values = new HashMap<List<Object>, Object>();

	public synchronized void setValue(Object context, String key, Object value) {
		values.put(Arrays.asList(context, key), value);
	}

	public synchronized Object getValue(Object context, String key) {
		return values.get(Arrays.asList(context, key));
	}
}
