/*
 * Starts a SameTime server from a temporary user file on a daemon thread and drives
 * SameTimeConnection and SameTimeNotificationTransport against it. The tests compare what the
 * server logs about logons, statuses and texts. One server and one log serve the whole class. The
 * log is cleared before each test, and texts() keeps only the text lines, so the notification
 * tests ignore logon and status lines.
 */
package be.evvero.bamboo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.evvero.bamboo.plugins.st.SameTimeConnection;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.commit.CommitContext;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.event.BuildHungEvent;
import com.atlassian.bamboo.event.BuildQueueTimeoutEvent;
import com.atlassian.bamboo.event.PlanResultEvent;
import com.atlassian.bamboo.notification.AbstractNotification;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.buildhung.BuildHungNotification;
import com.atlassian.bamboo.notification.buildqueuetimeout.BuildQueueTimeoutNotification;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.v2.build.BuildChanges;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bandana.BandanaManager;
import com.pelrara.sametime.core.types.STUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sametime.SameTimeServer;

/** Notifications sent to the SameTime server stand-in; it logs what it gets. */
public class SameTimeNotificationTransportTest {
	/**
	 * Static and shared by every test because the server starts once; the PrintStream wrapping it
	 * flushes on each line.
	 */
	private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private static String server;

	@BeforeClass
	public static void startServer() throws Exception {
		// One user per line, a name then a password. Per the assertions below, users marked plain
		// receive the plain text, and dave's line gives what he says to bamboo.
		server = start("bamboo secret\nalice pw\nbob pw plain\ncarol pw\ndave pw plain says Who broke it?\n", serverLog);
	}

	/**
	 * Port 0 lets the system pick a free port. The returned "localhost:port" is the host:port form
	 * the connection splits at its last colon. The thread is a daemon, so its listen loop does not
	 * keep the JVM running after the tests.
	 */
	private static String start(String userLines, OutputStream log) throws Exception {
		File users = File.createTempFile("users", ".txt");
		Files.write(users.toPath(), userLines.getBytes());
		ServerSocket listener = new ServerSocket(0);
		SameTimeServer standIn = new SameTimeServer(users.getPath(), new PrintStream(log, true));
		Thread serving = new Thread(() -> standIn.listen(listener));
		serving.setDaemon(true);
		serving.start();
		return "localhost:" + listener.getLocalPort();
	}

	@Before
	public void clearLog() {
		serverLog.reset();
	}

	private static String texts() {
		// With (?m), ^ matches at each line start, and the negative lookahead removes every line
		// not starting with "text". For example, "logon: bamboo\ntext from bamboo to alice: x\n"
		// becomes "text from bamboo to alice: x\n".
		return serverLog.toString().replaceAll("(?m)^(?!text).*\n", "");
	}

	/**
	 * Each author adds one commit without files on repository 1; a repeated name adds a second
	 * commit, which a test uses to check authors are messaged once.
	 */
	private static BuildContext build(String... authors) {
		BuildChanges changes = new BuildChanges();
		for (String author : authors) {
			changes.addChange(1, new CommitContext(new Author(author), List.<CommitFile>of()));
		}
		return new BuildContext(Map.of(), changes);
	}

	/**
	 * Every transport here logs on as bamboo/secret; its summary lookup finds a result, whose only
	 * author is alice, for PLAN-1 alone and returns null for any other key.
	 */
	private static void send(String userOverride, Notification notification) {
		ResultsSummary summary = new ResultsSummary(Set.of(new Author("alice")));
		new SameTimeNotificationTransport(server, "bamboo", "secret", userOverride, key -> key.equals("PLAN-1") ? summary : null)
				.sendNotification(notification);
	}

	/**
	 * The anonymous subclass is needed because AbstractNotification is abstract; "failed" is the
	 * plain text and "<b>failed</b>" the rich one.
	 */
	private static Notification completed(String key) {
		return new AbstractNotification(new PlanResultEvent(key), "failed", "<b>failed</b>") {
		};
	}

	@Test
	public void connectionLogsOnResolvesAndSendsRichOrPlainText() throws Exception {
		SameTimeConnection connection = new SameTimeConnection(server, "bamboo", "secret");
		assertTrue(connection.isLoggedOn());
		// An unknown name resolves to null instead of throwing.
		assertNull(connection.resolveUser("nobody"));
		connection.sendText(connection.resolveUser("alice"), "<b>rich</b>", "plain");
		connection.sendText(connection.resolveUser("bob"), "<b>rich</b>", "plain");
		connection.sendText(connection.resolveUser("dave"), "<b>rich</b>", "plain");
		connection.logOut();
		assertFalse(new SameTimeConnection(server, "bamboo", "wrong").isLoggedOn());
		// Expected in order: logon and a status, rich text to alice, plain to bob, dave speaking
		// and getting the reply, plain to dave, logout, then the refusal of the wrong password.
		assertEquals("logon: bamboo\nstatus of bamboo: 0 0 Building\ntext from bamboo to alice: <b>rich</b>\n"
				+ "text from bamboo to bob: plain\ntext from dave to bamboo: Who broke it?\n"
				+ "text from bamboo to dave: Do not talk back to me, fix the build!\ntext from bamboo to dave: plain\n"
				+ "logout: bamboo\nrefused: bamboo\n", serverLog.toString());
	}

	@Test
	public void aNameNotResolvedOnceIsAskedForAgain() throws Exception {
		// Two separate servers: erin is absent from the first and present in the second, so the
		// second connection must still ask for her after the first got null.
		SameTimeConnection connection = new SameTimeConnection(start("bamboo secret\n", OutputStream.nullOutputStream()), "bamboo", "secret");
		assertNull(connection.resolveUser("erin"));
		connection.logOut();
		connection = new SameTimeConnection(start("bamboo secret\nerin pw\n", OutputStream.nullOutputStream()), "bamboo", "secret");
		STUser erin = connection.resolveUser("erin");
		connection.logOut();
		assertNotNull(erin);
	}

	@Test
	public void storedRecipientNotifiesTheAuthorsOfTheResult() throws Exception {
		BandanaManager bandanaManager = new BandanaManager();
		// Stores this class's running server address and the bamboo account as the global settings
		// the recipient will read.
		SameTimeConfigurationTest.admin(bandanaManager, server, "bamboo", "secret");
		SameTimeNotificationRecipient recipient = SameTimeConfigurationTest.recipient(bandanaManager);
		// An empty user list means no override, so the transport targets the authors of the
		// result.
		recipient.populate(Map.of(SameTimeNotificationRecipient.PROP_ST_USER, new String[] { "" }));
		SameTimeNotificationRecipient stored = SameTimeConfigurationTest.recipient(bandanaManager);
		stored.init(recipient.getRecipientConfig());
		// mallory has no line in the user file and so cannot be resolved; only alice is expected
		// to get a text.
		ResultsSummary summary = new ResultsSummary(Set.of(new Author("alice"), new Author("mallory")));
		stored.setResultsSummaryManager(key -> key.equals("PLAN-1") ? summary : null);

		stored.getTransports().get(0).sendNotification(completed("PLAN-1"));
		assertEquals("text from bamboo to alice: <b>failed</b>\n", texts());
	}

	@Test
	public void overrideListTakesThePlaceOfTheAuthors() {
		// The override list replaces alice, the result's author: carol gets the rich text and bob,
		// marked plain, the plain text, in list order.
		send("carol,bob", completed("PLAN-1"));
		assertEquals("text from bamboo to carol: <b>failed</b>\ntext from bamboo to bob: failed\n", texts());
	}

	@Test
	public void hungAndQueuedBuildsNotifyTheAuthorsOfTheirCommits() {
		// The hung notification has no rich text, so alice gets plain "hung". Her two commits
		// yield a single text.
		send(null, new BuildHungNotification(new BuildHungEvent(build("alice", "alice")), "hung", null));
		send(null, new BuildQueueTimeoutNotification(new BuildQueueTimeoutEvent(build("carol")), "queued", "<i>queued</i>"));
		assertEquals("text from bamboo to alice: hung\ntext from bamboo to carol: <i>queued</i>\n", texts());
	}

	@Test
	public void withoutTargetsNothingIsSent() {
		// PLAN-2 has no summary and the second build has no commits, so neither has a target; the
		// full log, not only texts(), is expected to stay empty.
		send(null, completed("PLAN-2"));
		send(null, new BuildHungNotification(new BuildHungEvent(build()), "hung", null));
		assertEquals("", serverLog.toString());
	}
}
