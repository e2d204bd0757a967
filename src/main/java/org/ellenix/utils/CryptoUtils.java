package org.ellenix.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symmetric (group key) encryption and the key store derived agent id.
 */
public final class CryptoUtils
{

  private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtils.class);

  private static final String KEY_ALGORITHM = "AES";

  private static final int KEY_BITS = 128;

  private static final String CIPHER = "AES/GCM/NoPadding";

  private static final int IV_BYTES = 12;

  private static final int TAG_BITS = 128;

  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoUtils()
  {
  }

  /**
   * @return a new random AES key
   */
  public static SecretKeySpec generateSymmetricKey()
  {
    try
    {
      final KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
      generator.init(KEY_BITS, RANDOM);
      return new SecretKeySpec(generator.generateKey().getEncoded(), KEY_ALGORITHM);
    }
    catch (final NoSuchAlgorithmException e)
    {
      // every Java platform has AES
      throw new IllegalStateException(e);
    }
  }

  /**
   * Encrypts data with key (AES-GCM); the result starts with the random IV.
   * 
   * @return the encrypted data, or null if data or key is null or encryption fails
   */
  public static byte[] encrypt(final byte[] data, final SecretKeySpec key)
  {
    if (data == null || key == null)
    {
      return null;
    }
    try
    {
      final byte[] iv = new byte[IV_BYTES];
      RANDOM.nextBytes(iv);
      final Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      final byte[] encrypted = cipher.doFinal(data);
      return ByteBuffer.allocate(IV_BYTES + encrypted.length).put(iv).put(encrypted).array();
    }
    catch (final GeneralSecurityException e)
    {
      LOGGER.warn("Encryption failed: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Decrypts what {@link #encrypt(byte[], SecretKeySpec)} made with the same key.
   * 
   * @return the plain data, or null if data or key is null, or data was not encrypted with key
   */
  public static byte[] decrypt(final byte[] data, final SecretKeySpec key)
  {
    if (data == null || key == null || data.length < IV_BYTES)
    {
      return null;
    }
    try
    {
      final Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_BYTES)));
      return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }
    catch (final GeneralSecurityException e)
    {
      LOGGER.debug("Decryption failed: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Derives the agent id from the public key of the first key entry in the key store: "agent_"
   * followed by the first 32 hex digits of the key's SHA-256 hash.
   * 
   * @throws KeyStoreException
   *           if the key store has no key entry with a certificate
   * @throws IOException
   *           if the key store could not be loaded
   */
  public static String generateAgentIdFromPubKey() throws KeyStoreException, IOException
  {
    final KeyStore keyStore = SslConfig.getKeyStore();
    final Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements())
    {
      final String alias = aliases.nextElement();
      final Certificate cert = keyStore.getCertificate(alias);
      if (keyStore.isKeyEntry(alias) && cert != null)
      {
        try
        {
          final byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
          return "agent_" + HexFormat.of().formatHex(hash, 0, 16);
        }
        catch (final NoSuchAlgorithmException e)
        {
          // every Java platform has SHA-256
          throw new IllegalStateException(e);
        }
      }
    }
    throw new KeyStoreException("No key entry in the key store");
  }
}
