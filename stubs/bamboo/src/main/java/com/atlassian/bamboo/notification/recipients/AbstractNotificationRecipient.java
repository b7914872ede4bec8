// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.notification.recipients;

import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.List;
import java.util.Map;

public abstract class AbstractNotificationRecipient {
	private NotificationRecipientModuleDescriptor moduleDescriptor;

	public void setModuleDescriptor(NotificationRecipientModuleDescriptor moduleDescriptor) {
		this.moduleDescriptor = moduleDescriptor;
	}

	public Object getModuleDescriptor() {
		return moduleDescriptor;
	}

	public abstract List<NotificationTransport> getTransports();

	public abstract void populate(Map<String, String[]> params);

	public abstract ErrorCollection validate(Map<String, String[]> params);

	public abstract void init(String configurationData);

	public abstract String getRecipientConfig();

	public abstract String getEditHtml();

	public abstract String getViewHtml();
}
