// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.event.Event;

/** A build has waited too long in the queue. */
public class BuildQueueTimeoutEvent extends Event {
	private final BuildContext currentlyBuilding;

	public BuildQueueTimeoutEvent(BuildContext currentlyBuilding) {
		this.currentlyBuilding = currentlyBuilding;
	}

	public BuildContext getCurrentlyBuilding() {
		return currentlyBuilding;
	}
}
