package com.pelrara.sametime.community;

import java.util.EventListener;

public interface LoginListener extends EventListener
{
   void loggedIn(LoginEvent event);

   /**
    * The reason of the event is 0 after logout, and not 0 when the server refused the login or the
    * connection was lost.
    */
   void loggedOut(LoginEvent event);
}
