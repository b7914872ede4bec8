/*
 * Sends a build notification as instant messages through a SameTimeConnection built from the
 * global server settings. sendNotification picks rich and plain text from the notification. It
 * then chooses recipients: the authors of the plan result, or of the current build's commits for
 * hung and queue-timeout notifications, unless a non-empty user override replaces them. It opens
 * one connection per notification, sends to each user the server resolves, and always logs out in
 * finally.
 */
package be.evvero.bamboo.plugins;

import be.evvero.bamboo.plugins.st.SameTimeConnection;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.commit.CommitContext;
import com.atlassian.bamboo.event.BuildHungEvent;
import com.atlassian.bamboo.event.BuildQueueTimeoutEvent;
import com.atlassian.bamboo.event.PlanResultEvent;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.buildhung.BuildHungNotification;
import com.atlassian.bamboo.notification.buildqueuetimeout.BuildQueueTimeoutNotification;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.event.Event;
import com.google.common.collect.Sets;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.types.STUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class SameTimeNotificationTransport implements NotificationTransport {

	private static final Logger log = Logger.getLogger(SameTimeNotificationTransport.class.getName());
	
	private String stServer = null;
	private String stUser = null;
	private String stPassword = null;
	/**
	 * Comma-separated user list from the recipient configuration; null or empty means the authors
	 * are messaged.
	 */
	private String userOverride = null;
	
	private ResultsSummaryManager resultsSummaryManager;
	
	public SameTimeNotificationTransport(String stServer, String stUser, String stPassword, String userOverride, ResultsSummaryManager resultsSummaryManager) {
		this.stServer = stServer;
		this.stUser = stUser;
		this.stPassword = stPassword;
		this.userOverride = userOverride;
		this.resultsSummaryManager = resultsSummaryManager;
	}
	
	@Override
	public void sendNotification(final Notification notification) {
		// Content
		String plainTextMessage = null;
		String richTextMessage = null;
		// Only HTML-capable notifications supply distinct rich text; for the others, both texts
		// are the same plain IM content.
		if (notification instanceof Notification.HtmlImContentProvidingNotification) {
			Notification.HtmlImContentProvidingNotification imContentProvider = (Notification.HtmlImContentProvidingNotification) notification;
			plainTextMessage = imContentProvider.getIMContent();
			richTextMessage = imContentProvider.getHtmlImContent();
		} else {
			plainTextMessage = notification.getIMContent();
			richTextMessage = notification.getIMContent();
		}
		// Get people
		ResultsSummary result = getResultSummary(notification.getEvent());
		List<CommitContext> context = null;
        if (notification instanceof BuildHungNotification) {
            context = ((BuildHungEvent)notification.getEvent()).getCurrentlyBuilding().getBuildChanges().getChanges();
        } else if (notification instanceof BuildQueueTimeoutNotification) {
            context = ((BuildQueueTimeoutEvent)notification.getEvent()).getCurrentlyBuilding().getBuildChanges().getChanges();
        }
        
		// The result's authors win over the commit list whenever a result summary exists.
		String[] users = resolveIMTargetsForAuthors(result, context);
		// A set override replaces the author list entirely. StringUtils.split treats adjacent
		// commas as one and does not trim, so "a,,b" gives [a, b] and "a, b" gives [a, " b"].
		// An empty override, as a stored recipient without users has, leaves the authors.
		if (StringUtils.isNotEmpty(userOverride)) {
	    	users = StringUtils.split(userOverride, ",");
	    }
    	// Message encoding
		if (StringUtils.isEmpty(richTextMessage)) {
			richTextMessage = plainTextMessage;
		}
    	if (StringUtils.isEmpty(plainTextMessage)) {
    		plainTextMessage = richTextMessage;
    	}
        // Send message if valid
		if (users != null && users.length > 0 && richTextMessage != null && plainTextMessage != null) {
	    	SameTimeConnection stConnection = null;
	        try {
		        // A new connection per notification; the finally block logs out even when sending
		        // throws.
		        stConnection = new SameTimeConnection(stServer,stUser,stPassword);
		        if (stConnection.isLoggedOn()) {
			    	for (String user : users) {
			    		// Users the server cannot resolve are skipped without logging.
			    		STUser stUser = stConnection.resolveUser(user);
			    		if (stUser != null) {
			    			stConnection.sendText(stUser, richTextMessage, plainTextMessage);
			    		}
			    	}
		        } else {
		        	log.log(Level.SEVERE, "Unable to logon, please verify the server settings.");
		        }
	        } catch (DuplicateObjectException e) {
				log.log(Level.SEVERE, "Unable to setup IM connection, name already in use.", e);
			} finally {
	        	if (stConnection != null) {
	    	    	stConnection.logOut();
	        	}
	        }
    	} else {
    		log.log(Level.INFO, "Not sending since no targets and/or text is available to be sent.");
    	}
        
    }

	/**
     * Names of the authors of the result, or else of the given commits; null if neither is available.
     */
    private String[] resolveIMTargetsForAuthors(final ResultsSummary result, List<CommitContext> context)
	{
        // When a result exists, its author set is used even if it is empty, and the commit list is
        // then ignored.
        Set<Author> authors = null;
        if (result != null) {
        	authors = result.getUniqueAuthors();
        } else if (context != null) {
    		authors = getUniqueAuthors(context);
        }
        if (authors != null) {
			List<String> imTargets = new ArrayList<String>();
	        for (final Author author : authors)
	        {
	            imTargets.add(author.getName());
	        }
	        return imTargets.toArray(new String[imTargets.size()]);
        }
        return null;
	}
    
    /**
     * Commits without an author are skipped. The HashSet removes repeated authors by Author
     * equality, so three commits by one author give one entry.
     */
    public Set<Author> getUniqueAuthors(final Iterable<CommitContext> commits)
    {
        Set<Author> uniqueAuthors = Sets.newHashSet();
        for (final CommitContext commit : commits)
        {
        	final Author author = commit.getAuthor();
            if (author != null)
            {
                uniqueAuthors.add(author);
            }
        }
        return uniqueAuthors;
    }

    private ResultsSummary getResultSummary(Event event) {
        ResultsSummary result = null;
        // Any other event type yields null, which makes resolveIMTargetsForAuthors look at the
        // commit list.
        if (event instanceof PlanResultEvent) {
            PlanResultEvent planResultEvent = (PlanResultEvent) event;
            result = resultsSummaryManager.getResultsSummary(planResultEvent.getPlanResultKey());
        }
        return result;
    }
}
