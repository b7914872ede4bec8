// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification;

import com.atlassian.event.Event;

public interface Notification {
	String getIMContent();

	Event getEvent();

	interface HtmlImContentProvidingNotification extends Notification {
		String getHtmlImContent();
	}
}
