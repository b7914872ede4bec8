// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.event.Event;

/** A build has stopped making progress. */
public class BuildHungEvent extends Event {
	private final BuildContext currentlyBuilding;

	public BuildHungEvent(BuildContext currentlyBuilding) {
		this.currentlyBuilding = currentlyBuilding;
	}

	public BuildContext getCurrentlyBuilding() {
		return currentlyBuilding;
	}
}
