package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.lookup.LookupService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named session with the server. Its components share one connection, and hear from the server
 * on the session's own thread.
 */
public class STSession
{
   private static final Set<String> s_liveNames = new HashSet<String>();

   private final String m_name;
   private final Map<String, Object> m_components = new HashMap<String, Object>();
   private final ConnectionHandler m_connection = new ConnectionHandler();

   /**
    * @throws DuplicateObjectException while a session of that name is loaded
    */
   public STSession(String name) throws DuplicateObjectException
   {
      synchronized (s_liveNames)
      {
         if (!s_liveNames.add(name))
            throw new DuplicateObjectException("A session named " + name + " is already loaded.");
      }
      m_name = name;
   }

   /**
    * Loads the community, instant messaging and lookup components.
    */
   public void loadSemanticComponents()
   {
      m_components.put("com.pelrara.sametime.community.STBase", new CommunityService(m_connection));
      m_components.put("com.pelrara.sametime.im.ImComp", new InstantMessagingService(m_connection));
      m_components.put("com.pelrara.sametime.lookup.LookupComp", new LookupService(m_connection));
   }

   /**
    * @return the component loaded under that name, or null
    */
   public Object getCompApi(String name)
   {
      return m_components.get(name);
   }

   /**
    * Starts the session's thread.
    */
   public void start()
   {
      m_connection.start();
   }

   /**
    * Ends the connection to the server and the session's thread.
    */
   public void stop()
   {
      m_connection.stop();
   }

   /**
    * Unloads the components and frees the session's name.
    */
   public void unloadSession()
   {
      m_components.clear();
      synchronized (s_liveNames)
      {
         s_liveNames.remove(m_name);
      }
   }
}
