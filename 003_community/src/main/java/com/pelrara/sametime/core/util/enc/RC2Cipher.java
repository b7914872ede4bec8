package com.pelrara.sametime.core.util.enc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RC2Cipher
{
   /**
    * Encrypts with RC2 (CBC, PKCS#5 padding, a zero IV) under a one-time key: the first keyLength
    * bytes of key.
    */
   public static byte[] encryptOT(byte[] data, byte[] key, int keyLength)
   {
      try
      {
         Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, keyLength, "RC2"),
            new RC2ParameterSpec(keyLength * 8, new byte[8]));
         return cipher.doFinal(data);
      }
      catch (GeneralSecurityException e)
      {
         throw new IllegalStateException("RC2 is not available", e);
      }
   }
}
