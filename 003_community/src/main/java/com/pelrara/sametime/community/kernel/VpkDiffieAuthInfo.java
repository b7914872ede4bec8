/*
 * Sends authentication data encrypted under a key agreed through Diffie-Hellman with the issuer's
 * public key. The constructor draws a private key and computes the agreed key straight away. dump
 * then puts the challenge in front of the data, RC2-encrypts the result, and writes this side's
 * public value with the ciphertext ahead of the type. Only the three DH type codes pass the
 * constructor's assertion.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

/**
  * This class is introduced to support Diffie-Hellman encoded authentication
  * information dump procedure.
  */

public class VpkDiffieAuthInfo extends VpkAuthInfo
{
   /**
    * Passed to RC2Cipher.encryptOT as the key length to use with the agreed key.
    */
   private static final int  RC2_KEY_LENGTH = 16;
   
   /**
    * Set once in the constructor, so repeated dump calls reuse the same private and agreed keys.
    */
   DiffieHellman m_keyGenerator;
   byte[]  m_privateKey;
   byte[]  m_agreedKey;
   byte[]  m_challenge;


   public VpkDiffieAuthInfo( 
   
      short type, 
      byte[] data,
      byte[] issuersPublicKey, 
      byte[] challenge,
      Random random )
   {
      super( type, data );
      Debug.stAssert( type == ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN  ||
      		  		  type == ST_AUTH_TYPE_ENC_DH_PASSWORD  ||
      		  		type == ST_AUTH_TYPE_ENC_DH_NOTES_TOKEN_LIST );
      
      m_challenge = challenge;
      
      m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus,                                         DiffieHellman.Default_Base);
      m_privateKey = m_keyGenerator.generatePrivateKey(keyRandom(random));
      m_agreedKey = m_keyGenerator.generateAgreedValue(m_privateKey,                                                          issuersPublicKey);   
   }

   private static Random keyRandom( Random random )
   {
      // A caller's SecureRandom is used as given, and any other Random is replaced by a new
      // SecureRandom for key generation.
      return ( random instanceof SecureRandom ) ? random : new SecureRandom();
   }

   public void dump( NdrOutputStream oS )
      throws IOException
   {   
      // Keeps the base class order of data, then type, but writes the encrypted packet in place of
      // the raw data.
      oS.writeBytes( encryptData() );
      oS.writeShort( getType() );
   }

   /*
    * Performs RC2 encryption using key derived from Diffie-Hellman setup.
    */

   private byte[] encryptData()
   {
      byte[] data = getData();
      // For an 8-byte challenge and 20-byte data, tmp is 28 bytes, with the challenge in bytes 0
      // to 7.
      byte[] tmp = new byte[ data.length + m_challenge.length ];
      
      System.arraycopy( m_challenge, 0, tmp, 0, m_challenge.length );     
      System.arraycopy( data, 0, tmp, m_challenge.length, data.length );
      
      byte[] encrypted = RC2Cipher.encryptOT( tmp, m_agreedKey, RC2_KEY_LENGTH );

		// dh that will go to the peer
		// put it together

		byte[] myPublicValue=m_keyGenerator.generatePublicKey(m_privateKey);

		// The packet is a short 1, then this side's public value, then the ciphertext, which lets
		// the peer derive the same agreed key.
		NdrOutputStream out=new NdrOutputStream ();

		try
      {
         out.writeShort(1);
			out.writeBytes(myPublicValue);
         out.writeBytes(encrypted);
      }
      catch (IOException e)
      {
         // The exception is not rethrown, and out.toByteArray() below returns whatever was written
         // before it.
         Debug.stAssert(false);
      }

      return out.toByteArray();
   }
   
   /**
    * Exposes the agreed key within the package; it was computed once in the constructor.
    */
   byte[] getAgreedKey()
   {
      return m_agreedKey;
   }   
   

   

}
