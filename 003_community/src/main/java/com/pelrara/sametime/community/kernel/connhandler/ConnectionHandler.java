package com.pelrara.sametime.community.kernel.connhandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection of a session to the server. A message is its kind, then its fields: strings as
 * modified UTF-8, shorts and ints in network byte order, byte arrays after their length. The server's
 * messages are read on the session's thread and go to the receiver registered for their kind.
 */
public class ConnectionHandler
{
   public static final int DEFAULT_PORT = 1533;

   /**
    * Reads the fields of one message from the server.
    */
   public interface Receiver
   {
      void received(DataInputStream in) throws IOException;
   }

   private final Map<String, Receiver> m_receivers = new ConcurrentHashMap<String, Receiver>();
   private ExecutorService m_thread;
   private Socket m_socket;
   private DataOutputStream m_out;
   private volatile boolean m_stopped;

   public void register(String kind, Receiver receiver)
   {
      m_receivers.put(kind, receiver);
   }

   public void start()
   {
      m_thread = Executors.newSingleThreadExecutor();
   }

   /**
    * Connects to server (host, or host:port) on the session's thread and reads there until the
    * connection ends. lost runs when it ends without stop.
    */
   public void connect(final String server, final Runnable lost)
   {
      m_thread.execute(() -> {
         try
         {
            int colon = server.lastIndexOf(':');
            Socket socket = colon < 0 ? new Socket(server, DEFAULT_PORT)
               : new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            synchronized (this)
            {
               m_socket = socket;
               m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true)
               m_receivers.get(in.readUTF()).received(in);
         }
         catch (IOException e)
         {
            if (!m_stopped)
               lost.run();
         }
      });
   }

   /**
    * @return false when the message could not be written: the connection is down
    */
   public synchronized boolean send(String kind, Object... fields)
   {
      if (m_out == null)
         return false;
      try
      {
         m_out.writeUTF(kind);
         for (Object field : fields)
         {
            if (field instanceof String)
               m_out.writeUTF((String) field);
            else if (field instanceof Short)
               m_out.writeShort((Short) field);
            else if (field instanceof Integer)
               m_out.writeInt((Integer) field);
            else
            {
               m_out.writeInt(((byte[]) field).length);
               m_out.write((byte[]) field);
            }
         }
         m_out.flush();
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   public static byte[] readBytes(DataInputStream in) throws IOException
   {
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      return data;
   }

   /**
    * Ends the connection and the session's thread.
    */
   public synchronized void stop()
   {
      m_stopped = true;
      try
      {
         if (m_socket != null)
            m_socket.close();
      }
      catch (IOException e)
      {
         // it is closed either way
      }
      m_thread.shutdown();
   }
}
