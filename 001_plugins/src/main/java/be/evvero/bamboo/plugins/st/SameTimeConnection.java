/*
 * Logs into a SameTime community server and sends instant messages to users whose names it
 * resolves. Each request is answered by a library callback, so the calling thread and the callback
 * meet at a two-party CyclicBarrier: the constructor waits for the login callbacks, resolveUser
 * waits for the resolve listener and sendText waits for the IM listener. Only after loggedIn has
 * run do the IM service and the resolver exist, and resolveUser and sendText rely on both.
 * Resolved users go into a static cache keyed by the name that was asked for. finish stops the
 * session and clears the services and barriers.
 */
package be.evvero.bamboo.plugins.st;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as the community service's login listener, so the library calls loggedIn and
 * loggedOut on this object.
 */
public class SameTimeConnection implements LoginListener {

	private static final Logger log = Logger.getLogger(SameTimeConnection.class.getName());

	private STSession m_session = null;
	private CommunityService m_comm = null;
	private InstantMessagingService m_imService = null;
	private LookupService lookupService = null;
	private Resolver resolver = null;
	/**
	 * Each barrier has two parties, the thread that started a request and the callback that
	 * answers it, and whichever arrives first waits for the other.
	 */
	private CyclicBarrier resolveBarrier = null;
	private CyclicBarrier logonBarrier = null;
	private CyclicBarrier sendIMBarrier = null;

	/**
	 * Set by loggedIn and cleared by a logout with a nonzero reason or by finish; the constructor
	 * returns whether or not it became true, so callers check isLoggedOn.
	 */
	private boolean loggedOn = false;

	/**
	 * Static, so cached users are shared by every connection in the process and outlive finish.
	 * Synchronized, as the resolve callbacks of several connections write it from their own threads.
	 */
	private static Map<String, STUser> stUsers;
	static {
		stUsers = Collections.synchronizedMap(new HashMap<String, STUser>());
	}

	// ===============================================================
	// Creates a SameTime session ...
	// ===============================================================
	public SameTimeConnection(String server, String user, String pass) throws DuplicateObjectException {
		// Turns off the library's own logging, so only this class's messages are written.
		Logger.getLogger("com.pelrara.sametime").setLevel(Level.OFF);

		m_session = new STSession("Bamboo.SameTimeConnection");
		m_session.loadSemanticComponents();
		m_session.start();

		m_comm = (CommunityService) m_session.getCompApi("com.pelrara.sametime.community.STBase");
		m_comm.addLoginListener(this);

		// The barriers must exist before loginByPassword, because loggedIn awaits logonBarrier as
		// soon as the login completes.
		logonBarrier = new CyclicBarrier(2);
		resolveBarrier = new CyclicBarrier(2);
		sendIMBarrier = new CyclicBarrier(2);

		m_comm.loginByPassword(server, user, pass.toCharArray());

		// Blocks for up to ten seconds until loggedIn or a failed loggedOut arrives; a timeout is
		// only logged and leaves loggedOn false.
		waitAtBarrier(logonBarrier);
	}

	// ===============================================================
	// Inner Classes
	// ===============================================================

	private final class STResolvedListener implements ResolveListener {

		@Override
		public void resolved(ResolveEvent event) {
			// Failed or conflicting resolves store nothing but still release the waiting caller.
			if (event.getResolved() instanceof STUser) {
				String userName = extractResolvedUserInput(event);
				STUser user = (STUser) event.getResolved();
				stUsers.put(userName, user);
			}
			waitAtBarrier(resolveBarrier);
		}

		private String extractResolvedUserInput(ResolveEvent event) {
			try {
				// The name that was passed to resolve is read from the event's private m_name
				// field by reflection; on any failure null is returned and the user is stored
				// under a null key, so resolveUser finds nothing under its own name.
				Field mName = event.getClass().getDeclaredField("m_name");
				mName.setAccessible(true);
				return (String) mName.get(event);
			} catch (SecurityException e) {
				log.log(Level.SEVERE, "extractResolvedUserInput: SecurityException", e);
			} catch (IllegalArgumentException e) {
				log.log(Level.SEVERE, "extractResolvedUserInput: IllegalArgumentException", e);
			} catch (NoSuchFieldException e) {
				log.log(Level.SEVERE, "extractResolvedUserInput: NoSuchFieldException", e);
			} catch (IllegalAccessException e) {
				log.log(Level.SEVERE, "extractResolvedUserInput: IllegalAccessException", e);
			}
			return null;
		}

		@Override
		public void resolveFailed(ResolveEvent event) {
			waitAtBarrier(resolveBarrier);
		}

		@Override
		public void resolveConflict(ResolveEvent event) {
			waitAtBarrier(resolveBarrier);
		}
	}

	// ===============================================================
	// Server Logon
	// ===============================================================
	@Override
	public void loggedIn(LoginEvent event) {
		loggedOn = true;

		event.getLogin().changeMyStatus(new STUserStatus((short) 0, 0, "Building"));

		m_imService = (InstantMessagingService) m_session.getCompApi("com.pelrara.sametime.im.ImComp");
		// Type 1 is the same IM type that sendText passes to createIm.
		m_imService.registerImType(1);

		lookupService = (LookupService) m_session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
		resolver = lookupService.createResolver(true, false, true, false);
		resolver.addResolveListener(new STResolvedListener());

		// Releases the constructor; the IM service and resolver are set before this, so they are
		// ready once the constructor returns.
		waitAtBarrier(logonBarrier);
	}

	// ===============================================================
	// Server Logoff
	// ===============================================================
	@Override
	public void loggedOut(LoginEvent event) {
		// Only a logout with a nonzero reason meets logonBarrier, which frees a constructor still
		// waiting on a failed login.
		if (event.getReason() != 0) {
			loggedOn = false;
			waitAtBarrier(logonBarrier);
		}
		finish();
	}

	public void logOut() {
		m_comm.logout();
	}

	public void finish() {
		// The null check makes a second call, for example from loggedOut after logOut, do nothing;
		// afterwards resolveUser and sendText have no resolver, service or barriers left.
		if (m_session != null) {
			m_session.stop();
			m_session.unloadSession();
			m_session = null;
			loggedOn = false;
			resolver = null;
			lookupService = null;
			m_imService = null;

			// reset breaks a barrier, so a thread still waiting on it gets BrokenBarrierException,
			// which waitAtBarrier logs, instead of waiting out its timeout.
			logonBarrier.reset();
			logonBarrier = null;
			resolveBarrier.reset();
			resolveBarrier = null;
			sendIMBarrier.reset();
			sendIMBarrier = null;
		}
	}

	// ===============================================================
	// Resolve user
	// ===============================================================
	public STUser resolveUser(String userName) {

		// A name whose null placeholder is still stored, while another lookup for it is waiting,
		// returns null here without asking the server.
		if (stUsers.containsKey(userName)) {
			return stUsers.get(userName);
		}

		// reset makes the barrier usable again if an earlier timeout broke it.
		resolveBarrier.reset();
		// The name is cached as null before the answer arrives. A failed, conflicting or timed-out
		// resolve takes that null out again, so a later call asks the server once more.
		stUsers.put(userName, null);
		resolver.resolve(userName);
		waitAtBarrier(resolveBarrier);
		stUsers.remove(userName, null);
		// For a name such as "build", the placeholder null is replaced by the STUser in resolved,
		// remove leaves it alone because the value is no longer null, and the STUser is returned;
		// after a failure nothing is left and null is returned.
		return stUsers.get(userName);
	}

	// ===============================================================
	// Send text message to resolved user
	// ===============================================================
	public void sendText(final STUser user, final String richText, final String simpleText) {

		sendIMBarrier.reset();
		// The IM type 1 matches the type registered in loggedIn.
		final Im im = m_imService.createIm(user, EncLevel.ENC_LEVEL_NONE, 1);
		final ImListener imListener = new OneWayIMEventListener(richText, simpleText);

		im.addImListener(imListener);

		im.open();

		// Waits up to thirty seconds for dataReceived or openImFailed; the message goes out only
		// through the listener's callbacks after open.
		waitAtBarrierLong(sendIMBarrier);
	}

	private void waitAtBarrier(final CyclicBarrier barrier) {
		try {
			// Timeouts, interrupts and a broken barrier are logged and swallowed, so the caller
			// carries on as if the other party had arrived.
			barrier.await(10, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			log.log(Level.SEVERE, "waitAtBarrier: InterruptedException", e);
		} catch (final BrokenBarrierException e) {
			log.log(Level.SEVERE, "waitAtBarrier: BrokenBarrierException", e);
		} catch (final TimeoutException e) {
			log.log(Level.SEVERE, "waitAtBarrier: TimeoutException", e);
		}
	}

	private void waitAtBarrierLong(final CyclicBarrier barrier) {
		try {
			// Thirty seconds, because sending waits for the IM to open, for a data reply to arrive
			// and for a half-second pause.
			barrier.await(30, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			log.log(Level.SEVERE, "waitAtBarrier: InterruptedException", e);
		} catch (final BrokenBarrierException e) {
			log.log(Level.SEVERE, "waitAtBarrier: BrokenBarrierException", e);
		} catch (final TimeoutException e) {
			log.log(Level.SEVERE, "waitAtBarrier: TimeoutException", e);
		}
	}

	public boolean isLoggedOn() {
		return loggedOn;
	}

	// ---------------------------------------------------------------
	// Private Classes
	// ---------------------------------------------------------------
	private final class OneWayIMEventListener implements ImListener {
		private final String richText;
		private final String simpleText;

		private OneWayIMEventListener(final String richText, final String simpleText) {
			this.richText = richText;
			this.simpleText = simpleText;
		}

		/**
		 * Called when the IM is opened. Sends a rich text data message to the client.
		 */
		@Override
		public void imOpened(final ImEvent event) {
			byte data[] = null;

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dataStream = new DataOutputStream(baos);
			try {
				// The payload holds two length-prefixed UTF strings followed by one byte.
				dataStream.writeUTF("data");
				dataStream.writeUTF("richtext");
				dataStream.write(new byte[] { (byte) 0xEE });
				data = baos.toByteArray();
			} catch (final IOException e2) {
			}

			// 27191 is the data type that dataReceived compares the reply against.
			event.getIm().sendData(true, 27191, 0, data);
		}

		@Override
		public void textReceived(final ImEvent event) {
			// Any text the recipient sends back gets this fixed answer.
			event.getIm().sendText(false, "Do not talk back to me, fix the build!");
		}

		@Override
		public void openImFailed(final ImEvent event) {
			// Releases sendText at once when the IM cannot be opened, so it does not wait the full
			// thirty seconds.
			waitAtBarrier(sendIMBarrier);
		}

		/**
		 * Called when this im is closed. Removes this listener from the im.
		 */
		@Override
		public void imClosed(final ImEvent event) {
			event.getIm().removeImListener(this);
		}

		/**
		 * Called when im data is received from the client. Sends the rich text if the client answered with the
		 * rich text data type, otherwise the simple text, then closes the im.
		 */
		@Override
		public void dataReceived(final ImEvent event) {
			if (event.getDataType() == 27191) {
				event.getIm().sendText(false, richText);
			} else {
				event.getIm().sendText(false, simpleText);
			}

			try {
				// Pauses half a second after sending the text before the caller is released.
				Thread.sleep(500);
			} catch (final InterruptedException e) {
				log.log(Level.SEVERE, "sendText.sleep: InterruptedException", e);
			}

			waitAtBarrier(sendIMBarrier);

			// The IM is closed only after sendText has been released; imClosed then removes this
			// listener.
			event.getIm().close(0);
		}
	}
}
