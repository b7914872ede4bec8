/*
 * Pairs an authentication payload with a short type code and writes both to an NdrOutputStream,
 * data first and then type. equals compares the type and every byte. hashCode uses the bytes only,
 * so any two objects that equals accepts share a hash.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
  * Wrapper for the vp_authinfo structure.
  * Contains authentication data and its type.
  */

public class VpkAuthInfo
{
   public static final short ST_AUTH_TYPE_PLAIN_PASSWD = 0;
   public static final short ST_AUTH_TYPE_PLAIN_NOTES_TOKEN = 1;
   public static final short ST_AUTH_TYPE_ENC_PASSWORD = 2;
   public static final short ST_AUTH_TYPE_ANON = 3;
   public static final short ST_AUTH_TYPE_ENC_DH_PASSWORD = 4;
   public static final short ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN = 5;
   public static final short ST_AUTH_LOGIN_NO_CREDENTIALS  = 6;   
   public static final short ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN_LIST = 7;
   private short m_type;
   private byte[] m_data = null;


   /**
    * The array is kept by reference, so later changes the caller makes show through getData,
    * equals and hashCode.
    */
   public VpkAuthInfo( short type, byte[] data )
   {
      m_type = type;
      m_data = data;   
   }
   
   /**
     * Returns the type of authentication info.
     * @return authentication type 
     */
   public synchronized short getType()
   {
      return m_type;
   }
 
   /**
     * Returns the authentication data.
     * @return authentication data
     */
   public synchronized byte[] getData(){ return m_data;}  

   public void dump( NdrOutputStream oS )
      throws IOException
   {   
      // The subclass override keeps this same order of data, then type.
      oS.writeBytes( m_data );
      oS.writeShort( m_type );
   }   
   
   public boolean equals( Object obj )
   {
      if ( !(obj instanceof VpkAuthInfo) ) return false;
      VpkAuthInfo ai = (VpkAuthInfo) obj;
      byte[] tmp = ai.getData();
      
      // Starting at -1 means that when the types or lengths differ, the loop is skipped and i can
      // never equal tmp.length, so the result is false.
      int i = -1;
      
      // The loop stops at the first differing byte: {1,2} against {1,3} stops at i=1, which is not
      // 2, so the result is false; only a full match leaves i equal to the length.
      if ( m_type == ai.getType() && m_data.length == tmp.length )
      for (i=0; i<m_data.length && m_data[i] == tmp[i]; i++);
      
      return ( i == tmp.length );         
   }
   
   public int hashCode()
   {
      // Joins the signed bytes with dots, so {1,-2} becomes "1.-2." before hashing; the type is
      // left out.
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<m_data.length; i++)
      {
         sb.append( Byte.toString( m_data[i] ));
         sb.append('.');
      }
      
      return sb.toString().hashCode();
   }
}
