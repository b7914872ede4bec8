// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.event;

import com.atlassian.event.Event;

/** A build result is done; its key names the result. */
public class PlanResultEvent extends Event {
	private final String planResultKey;

	public PlanResultEvent(String planResultKey) {
		this.planResultKey = planResultKey;
	}

	public String getPlanResultKey() {
		return planResultKey;
	}
}
