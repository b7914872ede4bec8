/*
 * Checks ChangeSetCollectorConfigurator.validate against messages from the changesetcollector
 * resource bundle. When an archive is switched on, its fields must be non-empty and not absolute;
 * when it is off, its fields are not checked at all.
 */
package be.evvero.bamboo.plugins;

import static org.junit.Assert.assertEquals;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.opensymphony.xwork.TextProviderSupport;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

public class ChangeSetCollectorConfiguratorTest {
	private final ResourceBundle bundle = ResourceBundle.getBundle("be.evvero.bamboo.plugins.changesetcollector");

	/**
	 * Takes field names and values in alternating pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException. Returns the field-to-message errors.
	 */
	private Map<String, String> validate(String... fields) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		ChangeSetCollectorConfigurator configurator = new ChangeSetCollectorConfigurator();
		configurator.setTextProvider(new TextProviderSupport(bundle, Locale::getDefault));
		SimpleErrorCollection errors = new SimpleErrorCollection();
		configurator.validate(new ActionParametersMap(params), errors);
		return errors.getErrors();
	}

	@Test
	public void emptyAndAbsoluteValuesOfASwitchedOnArchiveAreRefused() {
		String artefact = ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT;
		String location = ChangeSetCollectorConfigurator.CSC_CLASS_LOCATION;
		// Source is on with an empty artefact name; classes are on with a valid jar name but the
		// absolute location /opt/classes. Exactly two errors are expected, each the bundle's
		// "<field>.error" text.
		Map<String, String> errors = validate(ChangeSetCollectorConfigurator.CSC_SRC, "true", artefact, "",
				ChangeSetCollectorConfigurator.CSC_CLASS, "true", ChangeSetCollectorConfigurator.CSC_CLASS_ARTEFACT, "classDelta.jar",
				location, "/opt/classes");
		assertEquals(Map.of(artefact, bundle.getString(artefact + ".error"), location, bundle.getString(location + ".error")), errors);
	}

	@Test
	public void switchedOffArchivesAreNotChecked() {
		// Neither switch is given, so the absolute artefact and the empty location both pass.
		assertEquals(Map.of(), validate(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "/abs.zip", ChangeSetCollectorConfigurator.CSC_CLASS_LOCATION, ""));
	}
}
