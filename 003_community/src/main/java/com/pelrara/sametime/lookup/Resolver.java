/*
 * Sends names to the server under the resolver's id. The server's answers come back through fire,
 * which LookupService calls with a null user on failure. Each listener then gets resolved or
 * resolveFailed; fire calls no other method.
 */
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the server for the users that names stand for. The answers reach its listeners on the
 * session's thread.
 */
public class Resolver
{
   private final ConnectionHandler m_connection;
   /**
    * The resolver's index in LookupService's list, sent with each name so that the answer reaches
    * this resolver.
    */
   private final int m_id;
   private final List<ResolveListener> m_listeners = new CopyOnWriteArrayList<ResolveListener>();

   Resolver(ConnectionHandler connection, int id)
   {
      m_connection = connection;
      m_id = id;
   }

   public void addResolveListener(ResolveListener listener)
   {
      m_listeners.add(listener);
   }

   public void resolve(String name)
   {
      m_connection.send("resolve", m_id, name);
   }

   void fire(String name, STUser resolved)
   {
      // A user picks RESOLVED and null picks RESOLVE_FAILED; every listener gets the same event.
      ResolveEvent event = new ResolveEvent(this, resolved != null ? ResolveEvent.RESOLVED : ResolveEvent.RESOLVE_FAILED, name, resolved);
      for (ResolveListener listener : m_listeners)
      {
         if (resolved != null)
            listener.resolved(event);
         else
            listener.resolveFailed(event);
      }
   }
}
