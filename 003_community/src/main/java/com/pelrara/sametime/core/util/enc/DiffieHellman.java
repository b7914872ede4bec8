package com.pelrara.sametime.core.util.enc;

import java.math.BigInteger;
import java.util.Random;

/**
 * Diffie-Hellman key agreement. Keys and values are big-endian two's-complement numbers.
 */
public class DiffieHellman
{
   /** The prime of the second Oakley group (RFC 2409, 6.2). */
   public static final BigInteger Default_Modulus = new BigInteger(
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
   public static final BigInteger Default_Base = BigInteger.valueOf(2);

   private final BigInteger m_modulus;
   private final BigInteger m_base;

   public DiffieHellman(BigInteger modulus, BigInteger base)
   {
      m_modulus = modulus;
      m_base = base;
   }

   public byte[] generatePrivateKey(Random random)
   {
      return new BigInteger(m_modulus.bitLength() - 1, random).toByteArray();
   }

   public byte[] generatePublicKey(byte[] privateKey)
   {
      return m_base.modPow(new BigInteger(1, privateKey), m_modulus).toByteArray();
   }

   /**
    * @return the value that both sides agree on: the peer's public key to the power of our private key
    */
   public byte[] generateAgreedValue(byte[] privateKey, byte[] peersPublicKey)
   {
      return new BigInteger(1, peersPublicKey).modPow(new BigInteger(1, privateKey), m_modulus).toByteArray();
   }
}
