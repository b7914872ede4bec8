// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification.buildhung;

import com.atlassian.bamboo.event.BuildHungEvent;
import com.atlassian.bamboo.notification.AbstractNotification;

public class BuildHungNotification extends AbstractNotification {
	public BuildHungNotification(BuildHungEvent event, String imContent, String htmlImContent) {
		super(event, imContent, htmlImContent);
	}
}
