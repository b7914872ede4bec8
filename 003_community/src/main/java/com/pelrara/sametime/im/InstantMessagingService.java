/*
 * Creates conversations, each under a new id, and keeps them in a map by that id. The handlers
 * registered on the connection read that id from each server message, find the Im and fire the
 * matching event on it. imFailed and imClosed also remove the Im from the map. createIm asserts
 * that registerImType was called for the type first.
 */
package com.pelrara.sametime.im;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the session's instant message conversations, and hands each the server's answers for it.
 */
public class InstantMessagingService
{
   private final ConnectionHandler m_connection;
   /**
    * The types createIm asserts against; a concurrent set, so registering and creating may run on
    * different threads.
    */
   private final Set<Integer> m_imTypes = ConcurrentHashMap.newKeySet();
   private final Map<Integer, Im> m_ims = new ConcurrentHashMap<Integer, Im>();
   /**
    * Starts at 0, so the first createIm gives id 1, the next 2.
    */
   private final AtomicInteger m_lastId = new AtomicInteger();

   public InstantMessagingService(ConnectionHandler connection)
   {
      m_connection = connection;
      connection.register("imOpened", in -> m_ims.get(in.readInt()).fire(ImEvent.IM_OPENED, 0));
      connection.register("imFailed", in -> m_ims.remove(in.readInt()).fire(ImEvent.OPEN_IM_FAILED, 0));
      // The id comes first and then the data type, in that order of reads; the data type reaches
      // the event's getDataType.
      connection.register("imData", in -> m_ims.get(in.readInt()).fire(ImEvent.DATA_RECEIVED, in.readInt()));
      connection.register("imText", in ->
      {
         Im im = m_ims.get(in.readInt());
         // The text is read past and dropped, so TEXT_RECEIVED carries only the conversation.
         in.readUTF();
         im.fire(ImEvent.TEXT_RECEIVED, 0);
      });
      connection.register("imClosed", in -> m_ims.remove(in.readInt()).fire(ImEvent.IM_CLOSED, 0));
   }

   /**
    * Registers a type of conversation that this client holds; createIm takes only those.
    */
   public void registerImType(int imType)
   {
      m_imTypes.add(imType);
   }

   public Im createIm(STUser partner, EncLevel encLevel, int imType)
   {
      Debug.stAssert(m_imTypes.contains(imType));
      int id = m_lastId.incrementAndGet();
      Im im = new Im(m_connection, id, partner, imType);
      // Stored before the Im is returned, so the server's answer to its open() finds it by id.
      m_ims.put(id, im);
      return im;
   }
}
