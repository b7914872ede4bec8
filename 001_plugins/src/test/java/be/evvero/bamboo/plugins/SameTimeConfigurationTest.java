/*
 * Tests that the global SameTime settings action stores server, user and password in a shared
 * BandanaManager and refuses an empty field. It also tests that a notification recipient's chosen
 * users survive a round trip through its recipient config into a fresh recipient's edit and view
 * HTML. The two helpers are static and take the manager as an argument, so the transport test
 * reuses them with its own manager.
 */
package be.evvero.bamboo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bandana.BandanaManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The admin page for the global settings, and a recipient's own settings. */
public class SameTimeConfigurationTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty manager
	 * and sees nothing another test stored.
	 */
	private final BandanaManager bandanaManager = new BandanaManager();

	/**
	 * Follows the form's order: validate first, and doExecute only when there are no field errors,
	 * so a refused form never reaches doExecute.
	 */
	static SameTimeGlobalConfiguration admin(BandanaManager bandanaManager, String server, String user, String password) throws Exception {
		SameTimeGlobalConfiguration admin = new SameTimeGlobalConfiguration();
		admin.setBandanaManager(bandanaManager);
		admin.setStServer(server);
		admin.setStUser(user);
		admin.setStPassword(password);
		admin.validate();
		if (!admin.hasFieldErrors()) {
			admin.doExecute();
		}
		return admin;
	}

	/**
	 * Each recipient gets the shared manager, a renderer and a descriptor naming the edit
	 * template; recipients built this way can read the settings that admin stored in the same
	 * manager.
	 */
	static SameTimeNotificationRecipient recipient(BandanaManager bandanaManager) {
		SameTimeNotificationRecipient recipient = new SameTimeNotificationRecipient();
		recipient.setBandanaManager(bandanaManager);
		recipient.setTemplateRenderer(new TemplateRenderer());
		recipient.setModuleDescriptor(new NotificationRecipientModuleDescriptor("templates/sameTimeRecipientEdit.ftlh"));
		return recipient;
	}

	@Test
	public void adminStoresTheSettingsAndRefusesAnEmptyField() throws Exception {
		// The user name is empty while server and password are given, so exactly one field error
		// is expected, keyed stUser.
		SameTimeGlobalConfiguration refused = admin(bandanaManager, "st.local", "", "secret");
		assertEquals(Set.of("stUser"), refused.getFieldErrors().keySet());
		// The assertion expects no server from the refused action, although st.local was set on it
		// before validation.
		assertEquals(null, refused.getStServer());

		// A valid save; a fresh action then fills its getters from the same manager in doInput,
		// which returns "input".
		admin(bandanaManager, "st.local", "bamboo", "secret");
		SameTimeGlobalConfiguration form = new SameTimeGlobalConfiguration();
		form.setBandanaManager(bandanaManager);
		assertEquals("input", form.doInput());
		assertEquals(List.of("st.local", "bamboo", "secret"), List.of(form.getStServer(), form.getStUser(), form.getStPassword()));
	}

	@Test
	public void recipientKeepsItsUsersThroughItsStoredConfiguration() {
		// Request parameters arrive as arrays; "alice,bob" is a single comma-separated value, not
		// two entries.
		Map<String, String[]> params = Map.of(SameTimeNotificationRecipient.PROP_ST_USER, new String[] { "alice,bob" });
		SameTimeNotificationRecipient recipient = recipient(bandanaManager);
		recipient.populate(params);
		// This test stored no global settings in its manager, so validation reports the server
		// configuration as incomplete even though populate took the users.
		assertEquals(List.of("Please verify the SameTime server configuration, it is incomplete."), recipient.validate(params).getErrorMessages());

		// Built only from getRecipientConfig, so the assertions below show the users travel in
		// that config and not in the first object.
		SameTimeNotificationRecipient stored = recipient(bandanaManager);
		stored.init(recipient.getRecipientConfig());
		// The rendered HTML is passed as the failure message, so a failing check shows what was
		// produced.
		assertTrue(stored.getEditHtml(), stored.getEditHtml().contains("name=\"st.user\" value=\"alice,bob\""));
		assertTrue(stored.getViewHtml(), stored.getViewHtml().contains("<br/>alice,bob<br/>"));
	}
}
