// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.utils.error;

import java.util.List;
import java.util.Map;

public interface ErrorCollection {
	void addError(String fieldName, String message);

	void addErrorMessage(String message);

	Map<String, String> getErrors();

	List<String> getErrorMessages();
}
