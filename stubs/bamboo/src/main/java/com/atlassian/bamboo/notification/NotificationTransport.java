// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification;

public interface NotificationTransport {
	void sendNotification(Notification notification);
}
