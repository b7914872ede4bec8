/*
 * Defines a per-plan notification recipient whose only setting is an optional comma-separated list
 * of IM users. The setting enters through populate (form parameters) or init (stored XML), is
 * saved through getRecipientConfig, and is shown through getEditHtml and getViewHtml.
 * getTransports and validate read the global server settings that SameTimeGlobalConfiguration
 * stores under the same keys. getTransports combines those settings with the user list into a
 * single transport, which receives the notification.
 */
package be.evvero.bamboo.plugins;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bandana.BandanaManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SameTimeNotificationRecipient extends AbstractNotificationRecipient {

	/**
	 * Name of the child element that carries the user list in the XML written by
	 * getRecipientConfig and read back by init.
	 */
	private static final String XML_USER = "user";
	
	/**
	 * Form parameter that populate reads the user list from.
	 */
	public static final String PROP_ST_USER = "st.user";
	/**
	 * Key under which the user list is passed to the edit template.
	 */
	public static final String VAL_ST_USER = "stuser";
	
    // Local
    private String stUser = null;
    
    // Injected
    private TemplateRenderer templateRenderer;
    private ResultsSummaryManager resultsSummaryManager;
    private BandanaManager bandanaManager;
    
    // ----------- NotificationRecipient -----------
    
	@Override
	public List<NotificationTransport> getTransports() {
		
		// Reads the global settings on each call, so changes to the global configuration apply to
		// the next transport without updating this recipient.
		String sameTimeServer = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_SERVER);
	    String sameTimeUser = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_USER);
	    String sameTimePassword = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_PASSWORD);

	    List<NotificationTransport> list = new ArrayList<NotificationTransport>();
		// The stUser list is passed as the transport's override; when it is null or empty, the
		// transport messages the build's authors instead.
		list.add(new SameTimeNotificationTransport(sameTimeServer, sameTimeUser, sameTimePassword, stUser, resultsSummaryManager));
	    
		return list;
	}

	@Override
	public void populate(Map<String, String[]> params) {
		// Takes only the first value of the parameter; when the parameter is absent, the previous
		// stUser is kept.
		if (params.containsKey(PROP_ST_USER)) {
			stUser = params.get(PROP_ST_USER)[0];
		}
	}

	@Override
	public void init(String configurationData) {
		
        // Null or empty configuration leaves stUser unchanged, which is null for a fresh instance.
        if ((configurationData == null) || (configurationData.length() == 0)){
            return;
        }

        SAXBuilder sb = new SAXBuilder();

        try {
                Document doc = sb.build(new StringReader(configurationData));
                Element root = doc.getRootElement();
                // The root element's name is not checked. A missing user element gives null. The
                // empty user element that getRecipientConfig writes for a null stUser reads back
                // as an empty string, which the transport treats the same as no override.
                stUser = root.getChildText(XML_USER);
        } catch (JDOMException e) {
            // Unreadable configuration is ignored
        } catch (IOException e) {
            // Unreadable configuration is ignored
        }
	}

	@Override
	public String getRecipientConfig() {
		
        Document doc = new Document();
        // The root element is named after this class's fully qualified name.
        Element root = new Element(SameTimeNotificationRecipient.class.getName());
        doc.addContent(root);

        Element xmlUser = new Element(XML_USER);
		// A null user still writes an empty user element, so the XML always has the same shape.
		if (stUser != null) {
			xmlUser.setText(stUser);
		}
		root.addContent(xmlUser);

        Format prettyFormat = Format.getPrettyFormat();
        // The declaration is left out, so the stored text starts directly with the root element.
        prettyFormat.setOmitDeclaration(true);

        XMLOutputter outputter = new XMLOutputter(prettyFormat);
        return outputter.outputString(doc);
	}

	@Override
	public String getEditHtml() {
		
        // Assumes the module descriptor is a NotificationRecipientModuleDescriptor; the edit
        // template path comes from it.
        String editTemplateLocation = ((NotificationRecipientModuleDescriptor) getModuleDescriptor()).getEditTemplate();

        Map<String, Object> context = new HashMap<String, Object>();
		// When no user is set, the key is left out of the context rather than mapped to null.
		if (stUser != null) {
			context.put(VAL_ST_USER, stUser);
		}

        return templateRenderer.render(editTemplateLocation, context);
	}

	@Override
	public String getViewHtml() {
            
		StringBuilder b = new StringBuilder();

		b.append("SameTime Notification Configuration").append("<br/>");
		// A null user becomes an empty string, and the user text is HTML-escaped before it goes
		// into the page.
		b.append("<b>Send only to user(s):</b>").append("<br/>").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(stUser))).append("<br/>");
 
		return b.toString();
	}

	/**
	 * The submitted params are not examined; validation fails only when the global server
	 * configuration is incomplete.
	 */
	@Override
	public ErrorCollection validate(Map<String, String[]> params) {
		
        ErrorCollection collection = new SimpleErrorCollection();
        
	    String sameTimeServer = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_SERVER);
	    String sameTimeUser = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_USER);
	    String sameTimePassword = (String) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, SameTimeGlobalConfiguration.PROP_ST_PASSWORD);

	    // One message covers any combination of missing server, user or password.
	    if (StringUtils.isEmpty(sameTimeServer) || StringUtils.isEmpty(sameTimeUser) || StringUtils.isEmpty(sameTimePassword)) {
	    	collection.addErrorMessage("Please verify the SameTime server configuration, it is incomplete.");
        }
        return collection;
	}

	// ---------- Getters / Setters ----------
	
	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    public void setResultsSummaryManager(ResultsSummaryManager resultsSummaryManager) {
        this.resultsSummaryManager = resultsSummaryManager;
    }
	
	public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
}
