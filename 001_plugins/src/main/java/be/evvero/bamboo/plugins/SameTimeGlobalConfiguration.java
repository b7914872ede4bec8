/*
 * Stores the three global IM server settings (server, user, password) for the notification plugin.
 * Form submissions fill private fields through the setters, validate checks them, and doExecute
 * writes them into the global Bandana context. The getters do not return those fields: they read
 * back what is already stored, so the form shows the persisted values. The recipient and transport
 * classes read the same keys to connect when a notification is sent.
 */
package be.evvero.bamboo.plugins;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.bandana.BandanaManager;

import org.codehaus.plexus.util.StringUtils;

public class SameTimeGlobalConfiguration extends BambooActionSupport {

	private static final long serialVersionUID = 1965096233541267102L;
	
	/**
	 * Keys under which doExecute stores the values in the global context;
	 * SameTimeNotificationRecipient reads the same keys, so renaming one breaks the connection
	 * settings.
	 */
	public static final String PROP_ST_SERVER = "st.server.global";
	public static final String PROP_ST_USER = "st.user.global";
	public static final String PROP_ST_PASSWORD = "st.password.global";
	
	private String stServer = null;
	private String stUser = null;
	private String stPassword = null;
	
	/**
	 * Injected through setBandanaManager; every getter and doExecute use it, so it must be set
	 * before the action runs.
	 */
	private BandanaManager bandanaManager = null;
	
	public String doInput() throws Exception {
		return "input";
	}
	
	/**
	 * Writes all three submitted values without checking them; it relies on validate having
	 * rejected empty input first.
	 */
	public String doExecute() throws Exception {
		
		// Store configuration
		bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_SERVER, stServer);
		bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_USER, stUser);
		bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_PASSWORD, stPassword);
		
		
		return SUCCESS;
	}	
	
	/**
	 * Checks every field independently, so a form with all three fields blank gets three field
	 * errors rather than stopping at the first.
	 */
	@Override
	public void validate() {
		
		if (StringUtils.isEmpty(stPassword)) {
			addFieldError("stPassword", "Please (re)enter the password.");
		}
		
		if (StringUtils.isEmpty(stUser)) {
			addFieldError("stUser", "Please enter the SameTime user.");
		}
		
		if (StringUtils.isEmpty(stServer)) {
			addFieldError("stServer", "Please enter the SameTime server.");
		}

    }
	
	// ---------- Getters / Setters ----------
	
	public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
	
	/**
	 * Reads the stored value rather than the stServer field, so after a submission this returns
	 * the persisted server, not the submitted one.
	 */
	public String getStServer() {
		return (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_SERVER);
	}

	public void setStServer(String stServer) {
		this.stServer = stServer;
	}

	public String getStUser() {
		return (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_USER);
	}

	public void setStUser(String stUser) {
		this.stUser = stUser;
	}

	public String getStPassword() {
		return (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, PROP_ST_PASSWORD);
	}

	public void setStPassword(String stPassword) {
		this.stPassword = stPassword;
	}

}
