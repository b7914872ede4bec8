package com.pelrara.sametime.im;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.types.STUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An instant message conversation with one user. What happens to it reaches its listeners on the
 * session's thread.
 */
public class Im
{
   private final ConnectionHandler m_connection;
   private final int m_id;
   private final STUser m_partner;
   private final int m_imType;
   private final List<ImListener> m_listeners = new CopyOnWriteArrayList<ImListener>();

   Im(ConnectionHandler connection, int id, STUser partner, int imType)
   {
      m_connection = connection;
      m_id = id;
      m_partner = partner;
      m_imType = imType;
   }

   public void addImListener(ImListener listener)
   {
      m_listeners.add(listener);
   }

   public void removeImListener(ImListener listener)
   {
      m_listeners.remove(listener);
   }

   /**
    * Opens the conversation: imOpened follows, or openImFailed.
    */
   public void open()
   {
      m_connection.send("imOpen", m_id, m_partner.getId(), m_imType);
   }

   /**
    * Sends data to the partner's client; its answer comes back with dataReceived.
    */
   public void sendData(boolean encrypted, int dataType, int dataSubType, byte[] data)
   {
      m_connection.send("imData", m_id, dataType, dataSubType, data);
   }

   public void sendText(boolean encrypted, String text)
   {
      m_connection.send("imText", m_id, text);
   }

   /**
    * Closes the conversation: imClosed follows.
    */
   public void close(int reason)
   {
      m_connection.send("imClose", m_id, reason);
   }

   void fire(int type, int dataType)
   {
      ImEvent event = new ImEvent(this, type, dataType);
      for (ImListener listener : m_listeners)
      {
         if (type == ImEvent.IM_OPENED)
            listener.imOpened(event);
         else if (type == ImEvent.OPEN_IM_FAILED)
            listener.openImFailed(event);
         else if (type == ImEvent.DATA_RECEIVED)
            listener.dataReceived(event);
         else if (type == ImEvent.TEXT_RECEIVED)
            listener.textReceived(event);
         else
            listener.imClosed(event);
      }
   }
}
