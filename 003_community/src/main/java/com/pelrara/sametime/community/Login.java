package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * The logged in user's side of the session.
 */
public class Login
{
   private final ConnectionHandler m_connection;

   Login(ConnectionHandler connection)
   {
      m_connection = connection;
   }

   /**
    * Tells the server the new status of the logged in user.
    */
   public void changeMyStatus(STUserStatus status)
   {
      m_connection.send("status", status.getStatusType(), status.getTime(), status.getDescription());
   }
}
