// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification;

import com.atlassian.event.Event;

/** A notification of an event, with its plain and (when not null) HTML instant message texts. */
public abstract class AbstractNotification implements Notification.HtmlImContentProvidingNotification {
	private final Event event;
	private final String imContent;
	private final String htmlImContent;

	public AbstractNotification(Event event, String imContent, String htmlImContent) {
		this.event = event;
		this.imContent = imContent;
		this.htmlImContent = htmlImContent;
	}

	@Override
	public Event getEvent() {
		return event;
	}

	@Override
	public String getIMContent() {
		return imContent;
	}

	@Override
	public String getHtmlImContent() {
		return htmlImContent;
	}
}
