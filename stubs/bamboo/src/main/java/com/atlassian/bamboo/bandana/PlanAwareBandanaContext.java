// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.bandana;

public class PlanAwareBandanaContext {
	/** The context of the settings that hold for the whole server. */
	public static final PlanAwareBandanaContext GLOBAL_CONTEXT = new PlanAwareBandanaContext();
}
