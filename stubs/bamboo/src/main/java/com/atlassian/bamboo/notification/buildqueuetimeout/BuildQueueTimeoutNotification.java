// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification.buildqueuetimeout;

import com.atlassian.bamboo.event.BuildQueueTimeoutEvent;
import com.atlassian.bamboo.notification.AbstractNotification;

public class BuildQueueTimeoutNotification extends AbstractNotification {
	public BuildQueueTimeoutNotification(BuildQueueTimeoutEvent event, String imContent, String htmlImContent) {
		super(event, imContent, htmlImContent);
	}
}
