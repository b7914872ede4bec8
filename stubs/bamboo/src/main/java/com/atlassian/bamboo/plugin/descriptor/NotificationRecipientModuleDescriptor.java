// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.plugin.descriptor;

/** The notificationRecipient element of a plug-in's atlassian-plugin.xml. */
public class NotificationRecipientModuleDescriptor {
	private final String editTemplate;

	public NotificationRecipientModuleDescriptor(String editTemplate) {
		this.editTemplate = editTemplate;
	}

	public String getEditTemplate() {
		return editTemplate;
	}
}
