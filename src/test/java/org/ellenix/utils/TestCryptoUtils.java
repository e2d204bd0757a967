/*
 * Unit tests for CryptoUtils. Key generation is checked for non-null, non-repeating keys over many
 * draws, and encryption is checked by an encrypt-then-decrypt round trip of two serialized mock
 * messages under one key, plus null handling in decrypt.
 */
package org.ellenix.utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.MockMessage;
import org.junit.Test;

/**
 * Tests for CryptoUtils methods.
 * 
 * 
 */
public class TestCryptoUtils extends TestCase
{
  /**
   * Number of keys to generate per test.
   */
  private static final int TEST_KEY_AMT = 1000;

  /**
   * Test the symmetric key generation method of CryptoUtils.
   */
  @Test
  public final void testSymKeys()
  {
    List<Key> keys = new ArrayList<Key>();
    for (int i = 0; i < TEST_KEY_AMT; i++)
    {
      Key key = CryptoUtils.generateSymmetricKey();
      assertTrue(key != null);
      // contains relies on equals, which for SecretKeySpec compares the key bytes, so any repeated
      // key material among the 1000 draws fails the test.
      assertTrue(!keys.contains(key));
      keys.add(key);
    }
  }

  @Test
  public final void testEncryption()
  {
    SecretKeySpec key = CryptoUtils.generateSymmetricKey();
    MockMessage msg = new MockMessage();
    MockMessage msg2 = new MockMessage();

    byte[] msgBytes = MessageHandler.serializeToByteArray(msg);
    byte[] msgBytes2 = MessageHandler.serializeToByteArray(msg2);

    // Both messages use the same key, and each ciphertext must decrypt back to exactly its own
    // bytes.
    byte[] encMsg = CryptoUtils.encrypt(msgBytes, key);
    byte[] encMsg2 = CryptoUtils.encrypt(msgBytes2, key);

    byte[] decMsgBytes = CryptoUtils.decrypt(encMsg, key);
    byte[] decMsgBytes2 = CryptoUtils.decrypt(encMsg2, key);

    assertTrue(encMsg != null);
    assertTrue(encMsg2 != null);
    assertTrue(decMsgBytes != null);
    assertTrue(decMsgBytes2 != null);

    assertTrue(Arrays.equals(msgBytes, decMsgBytes));
    assertTrue(Arrays.equals(msgBytes2, decMsgBytes2));

    // decrypt is expected to return null rather than throw when the key or the ciphertext is null.
    assertTrue(CryptoUtils.decrypt(encMsg, null) == null);
    assertTrue(CryptoUtils.decrypt(null, key) == null);
  }
}
