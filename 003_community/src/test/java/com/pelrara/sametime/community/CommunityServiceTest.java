/*
 * Logs in to a server stub run in this JVM on a free local port, once with the right password and
 * once with a wrong one, and checks the events and the server's log. Also checks that a session
 * name stays taken until its session is unloaded, and how a VpkAuthInfo serializes and compares.
 */
package com.pelrara.sametime.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.community.kernel.VpkAuthInfo;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.sametime.SameTimeServer;

public class CommunityServiceTest
{
   /**
    * Collects what the server stub prints; the login test matches it at the end.
    */
   private final ByteArrayOutputStream m_serverLog = new ByteArrayOutputStream();

   /**
    * Starts a session, logs in, waits for the first login event, then logs out and tears the
    * session down; gives null if no event comes within 10 seconds.
    */
   private LoginEvent logon(String server, String password) throws Exception
   {
      STSession session = new STSession("CommunityServiceTest");
      session.loadSemanticComponents();
      session.start();
      CommunityService community = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
      BlockingQueue<LoginEvent> events = new LinkedBlockingQueue<LoginEvent>();
      community.addLoginListener(new LoginListener()
      {
         public void loggedIn(LoginEvent event)
         {
            events.add(event);
         }

         public void loggedOut(LoginEvent event)
         {
            events.add(event);
         }
      });
      community.loginByPassword(server, "bamboo", password.toCharArray());
      // Only the first event counts: loggedIn on success, loggedOut when refused.
      LoginEvent answer = events.poll(10, TimeUnit.SECONDS);
      // This logout is what puts the logout line between logon and refused in the server's log.
      community.logout();
      session.stop();
      // Frees the session name, so the second call to logon can create a session under the same
      // name.
      session.unloadSession();
      return answer;
   }

   @Test
   public void serverDecryptsThePasswordAndRefusesAWrongOne() throws Exception
   {
      File users = File.createTempFile("users", ".txt");
      // Gives the server the user bamboo, the name logon logs in as, with the password that the
      // first call passes.
      Files.write(users.toPath(), "bamboo secret\n".getBytes());
      // Port 0 lets the system pick a free port, which the calls below read back with
      // getLocalPort.
      ServerSocket listener = new ServerSocket(0);
      SameTimeServer server = new SameTimeServer(users.getPath(), new PrintStream(m_serverLog, true));
      Thread serving = new Thread(() -> server.listen(listener));
      // A daemon thread does not keep the JVM running once the tests end.
      serving.setDaemon(true);
      serving.start();

      LoginEvent loggedIn = logon("localhost:" + listener.getLocalPort(), "secret");
      assertEquals(LoginEvent.LOGGED_IN, loggedIn.getType());
      assertNotNull(loggedIn.getLogin());
      LoginEvent refused = logon("localhost:" + listener.getLocalPort(), "wrong");
      assertEquals(LoginEvent.LOGGED_OUT, refused.getType());
      assertNotEquals(0, refused.getReason());
      // Expects logon, logout and refused for bamboo, in that order; the log is the failure
      // message.
      assertTrue(m_serverLog.toString(), m_serverLog.toString().matches("logon: bamboo\\s+logout: bamboo\\s+refused: bamboo\\s+"));
      listener.close();
   }

   @Test(expected = DuplicateObjectException.class)
   public void aSessionNameIsTakenUntilItsSessionIsUnloaded() throws Exception
   {
      // Unloading frees the name, so the next line succeeds and only the one after it throws.
      new STSession("taken").unloadSession();
      new STSession("taken");
      new STSession("taken");
   }

   @Test
   public void authInfoDumpsItsDataThenItsTypeAndEqualsByBoth() throws Exception
   {
      VpkAuthInfo info = new VpkAuthInfo(VpkAuthInfo.ST_AUTH_TYPE_PLAIN_PASSWD, new byte[] { 7, 8 });
      NdrOutputStream out = new NdrOutputStream();
      info.dump(out);
      // The data length as four bytes, the two data bytes, then the type in the last two bytes.
      assertArrayEquals(new byte[] { 0, 0, 0, 2, 7, 8, 0, 0 }, out.toByteArray());
      assertEquals(info, new VpkAuthInfo(VpkAuthInfo.ST_AUTH_TYPE_PLAIN_PASSWD, new byte[] { 7, 8 }));
      // Same data with another type must differ, and the next line checks the reverse.
      assertNotEquals(info, new VpkAuthInfo(VpkAuthInfo.ST_AUTH_TYPE_ANON, new byte[] { 7, 8 }));
      assertNotEquals(info, new VpkAuthInfo(VpkAuthInfo.ST_AUTH_TYPE_PLAIN_PASSWD, new byte[] { 7, 9 }));
   }
}
