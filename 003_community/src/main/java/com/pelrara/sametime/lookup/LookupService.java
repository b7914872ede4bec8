package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the session's resolvers, and hands each the server's answers for it.
 */
public class LookupService
{
   private final ConnectionHandler m_connection;
   private final List<Resolver> m_resolvers = new CopyOnWriteArrayList<Resolver>();

   public LookupService(ConnectionHandler connection)
   {
      m_connection = connection;
      connection.register("resolved", in -> m_resolvers.get(in.readInt()).fire(in.readUTF(), new STUser(in.readUTF())));
      connection.register("resolveFailed", in -> m_resolvers.get(in.readInt()).fire(in.readUTF(), null));
   }

   /**
    * The server knows users alone, and each name stands for one user at most, so the choices
    * change nothing.
    */
   public synchronized Resolver createResolver(boolean onlyUnique, boolean exhaustiveLookup, boolean resolveUsers,
      boolean resolveGroups)
   {
      Resolver resolver = new Resolver(m_connection, m_resolvers.size());
      m_resolvers.add(resolver);
      return resolver;
   }
}
