package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds a message in memory, in network byte order.
 */
public class NdrOutputStream extends DataOutputStream
{
   public NdrOutputStream()
   {
      super(new ByteArrayOutputStream());
   }

   /**
    * Writes the length of the data, then the data.
    */
   public void writeBytes(byte[] data) throws IOException
   {
      writeInt(data.length);
      write(data);
   }

   public byte[] toByteArray()
   {
      return ((ByteArrayOutputStream) out).toByteArray();
   }
}
