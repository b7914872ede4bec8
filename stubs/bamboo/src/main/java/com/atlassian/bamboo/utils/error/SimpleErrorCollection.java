// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps field errors by name, so a repeated field keeps only its last message.
 */
public class SimpleErrorCollection implements ErrorCollection {
	private final Map<String, String> errors = new LinkedHashMap<String, String>();
	private final List<String> errorMessages = new ArrayList<String>();

	@Override
	public void addError(String fieldName, String message) {
		errors.put(fieldName, message);
	}

	@Override
	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	@Override
	public Map<String, String> getErrors() {
		return errors;
	}

	@Override
	public List<String> getErrorMessages() {
		return errorMessages;
	}
}
