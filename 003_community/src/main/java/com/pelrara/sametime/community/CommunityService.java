package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpkAuthInfo;
import com.pelrara.sametime.community.kernel.VpkDiffieAuthInfo;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Logs the session in and out of the community. The answers reach the login listeners on the
 * session's thread.
 */
public class CommunityService
{
   /** The reason of a logout that nobody asked for: the connection ended. */
   public static final int CONNECTION_LOST = -1;

   private final ConnectionHandler m_connection;
   private final List<LoginListener> m_listeners = new CopyOnWriteArrayList<LoginListener>();
   private String m_host;
   private String m_loginName;
   private char[] m_password;
   private CountDownLatch m_loggedOut;

   public CommunityService(ConnectionHandler connection)
   {
      m_connection = connection;
      connection.register("hello", this::logon);
      connection.register("loggedIn", in -> loggedIn());
      connection.register("loggedOut", in -> loggedOut(in.readInt()));
   }

   public void addLoginListener(LoginListener listener)
   {
      m_listeners.add(listener);
   }

   /**
    * Connects to server (host, or host:port; the port is 1533 if not given) and logs on.
    */
   public void loginByPassword(String server, String loginName, char[] password)
   {
      m_host = server;
      m_loginName = loginName;
      m_password = password;
      m_loggedOut = new CountDownLatch(1);
      m_connection.connect(server, () -> loggedOut(CONNECTION_LOST));
   }

   /**
    * Answers the server's greeting (its public key and a challenge) with the login name and the
    * password, encrypted with a key agreed with the server.
    */
   private void logon(DataInputStream in) throws IOException
   {
      byte[] serversPublicKey = ConnectionHandler.readBytes(in);
      byte[] challenge = ConnectionHandler.readBytes(in);
      VpkAuthInfo authInfo = new VpkDiffieAuthInfo(VpkAuthInfo.ST_AUTH_TYPE_ENC_DH_PASSWORD,
         new String(m_password).getBytes(StandardCharsets.UTF_8), serversPublicKey, challenge, new SecureRandom());
      NdrOutputStream message = new NdrOutputStream();
      authInfo.dump(message);
      m_connection.send("login", m_loginName, message.toByteArray());
   }

   private void loggedIn()
   {
      LoginEvent event = new LoginEvent(this, LoginEvent.LOGGED_IN, m_host);
      event.setLogin(new Login(m_connection));
      for (LoginListener listener : m_listeners)
         listener.loggedIn(event);
   }

   private void loggedOut(int reason)
   {
      try
      {
         LoginEvent event = new LoginEvent(this, LoginEvent.LOGGED_OUT, reason, m_host);
         for (LoginListener listener : m_listeners)
            listener.loggedOut(event);
      }
      finally
      {
         m_loggedOut.countDown();
      }
   }

   /**
    * Logs out, and returns once the login listeners have had loggedOut.
    */
   public void logout()
   {
      if (m_loggedOut == null)
         return;
      m_connection.send("logout");
      try
      {
         m_loggedOut.await();
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }
}
