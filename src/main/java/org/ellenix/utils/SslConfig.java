/*
 * Loads this node's TLS key material once, when the class is first used. The static block reads a
 * key store and two trust stores from JKS files under the home directory, and resetFactory then
 * builds TLS contexts and the server and client socket factories from them. A missing file is
 * replaced by a new empty store, which is written straight to disk. All state is static and
 * shared, and one password from the settings protects every store. Most failures are logged and
 * leave a store or factory null rather than throwing, and saveStores writes the in-memory stores
 * back to their files.
 */
package org.ellenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.ellenix.config.DssosGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling key and truststores and finding key material for ssl.
 * 
 */
public final class SslConfig
{

  private static final Logger LOGGER = LoggerFactory.getLogger(SslConfig.class);

  private static SSLServerSocketFactory s2sFactory; // server to server factory
  private static SSLServerSocketFactory c2sFactory; // client to server factory
  private static SSLSocketFactory s2cFactory; // server to client factory

  /**
   * Type passed to KeyStore.getInstance for all three stores, so every store file must be in this
   * format.
   */
  private static String storeType = "jks";

  // Shared context for the s2s and c2s factory
  private static SSLContext s2sContext;

  /**
   * Serves the client-facing server sockets and the outgoing client sockets (s2cFactory); it
   * becomes the same object as s2sContext when both trust stores are one object.
   */
  private static SSLContext c2sContext;

  // Key store (and file location) to get key material for this agent and node
  private static KeyStore keyStore;
  private static String keyStoreLocation;
  private static String keypass;

  // Trust store (and file location) for server to server (s2s) communications
  private static KeyStore s2sTrustStore;
  private static String s2sTrustStoreLocation;
  private static String s2sTrustpass;

  // Trust store (and file location) for client to server (c2s) communications
  // But still contains server certs for s2c communications
  private static KeyStore c2sTrustStore;
  private static String c2sTrustStoreLocation;
  private static String c2sTrustpass;

  /**
   * Falls back to the working directory when no home directory is set, so the three store paths
   * below always resolve.
   */
  private static final String HOME = DssosGlobals.getHomeDirectory() == null ? "." : DssosGlobals.getHomeDirectory();

  static
  {
    // The three store files sit side by side in HOME, and saveStores writes back to these same
    // paths.
    keyStoreLocation = HOME + File.separator + "keystore";
    // one password for the key store and both trust stores, from the settings
    keypass = DssosGlobals.getProperty("keystore.password", "ellenix#passwd");

    c2sTrustStoreLocation = HOME + File.separator + "client.truststore";
    c2sTrustpass = keypass;

    s2sTrustStoreLocation = HOME + File.separator + "truststore";
    s2sTrustpass = keypass;

    FileInputStream in = null;
    boolean error = false;

    try
    {
      // If the file exists, continue with this keystore
      keyStore = KeyStore.getInstance(storeType);
      in = new FileInputStream(keyStoreLocation);
      // A wrong password or a corrupt file makes load throw IOException, which reaches the error
      // handling below and discards the key store.
      keyStore.load(in, keypass.toCharArray());
    }
    catch (KeyStoreException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);

    }
    catch (FileNotFoundException e)
    {
      // Create a brand new store, create file later
      FileOutputStream out = null;

      try
      {
        // keyStore is non-null here because getInstance ran before the stream failed to open.
        // Loading with a null stream gives an empty store, which is saved at once so the file
        // exists on the next start.
        keyStore.load(null, keypass.toCharArray());
        out = new FileOutputStream(keyStoreLocation);
        keyStore.store(out, keypass.toCharArray());
      }
      catch (FileNotFoundException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (KeyStoreException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (NoSuchAlgorithmException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (CertificateException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (IOException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      finally
      {
        IOUtils.closeQuietly(out);
      }
    }
    catch (CertificateException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (NoSuchAlgorithmException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (IOException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    finally
    {
      IOUtils.closeQuietly(in);

      // A failed key store is dropped so that getKeyStore throws, and error is cleared so the next
      // store's block starts with a clean flag.
      if (error)
      {
        keyStore = null;
        s2sFactory = null;
        error = false;
      }

    }

    try
    {
      s2sTrustStore = KeyStore.getInstance(storeType);
      in = new FileInputStream(s2sTrustStoreLocation);
      s2sTrustStore.load(in, s2sTrustpass.toCharArray());
    }
    catch (KeyStoreException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);

    }
    catch (FileNotFoundException e)
    {

      FileOutputStream out = null;

      try
      {
        s2sTrustStore.load(null, s2sTrustpass.toCharArray());
        out = new FileOutputStream(s2sTrustStoreLocation);
        s2sTrustStore.store(out, s2sTrustpass.toCharArray());
      }
      catch (FileNotFoundException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (KeyStoreException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (NoSuchAlgorithmException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (CertificateException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (IOException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      finally
      {
        IOUtils.closeQuietly(out);
      }
    }
    catch (CertificateException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (NoSuchAlgorithmException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (IOException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    finally
    {
      IOUtils.closeQuietly(in);

      if (error)
      {
        s2sTrustStore = null;
        s2sFactory = null;
        error = false;
      }
    }

    try
    {
      // With the paths set above the two locations differ, so the else branch loads a separate
      // file; when they match, one store object is shared and resetFactory reuses one context.
      if (s2sTrustStoreLocation.equals(c2sTrustStoreLocation))
      {
        c2sTrustStore = s2sTrustStore;
        c2sTrustpass = s2sTrustpass;
      }
      else
      {
        c2sTrustStore = KeyStore.getInstance(storeType);
        in = new FileInputStream(c2sTrustStoreLocation);
        c2sTrustStore.load(in, c2sTrustpass.toCharArray());
      }
    }
    catch (KeyStoreException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (FileNotFoundException e)
    {
      FileOutputStream out = null;

      try
      {
        // c2sTrustStore already exists because getInstance ran before the stream failed to open,
        // so it can be loaded empty here.
        c2sTrustStore.load(null, c2sTrustpass.toCharArray());
        out = new FileOutputStream(c2sTrustStoreLocation);
        c2sTrustStore.store(out, c2sTrustpass.toCharArray());
      }
      catch (FileNotFoundException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (KeyStoreException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (NoSuchAlgorithmException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (CertificateException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      catch (IOException ex)
      {
        error = true;
        LOGGER.warn("Error initializing the keyStores", ex);
      }
      finally
      {
        IOUtils.closeQuietly(out);
      }
    }
    catch (CertificateException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (NoSuchAlgorithmException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    catch (IOException e)
    {
      error = true;
      LOGGER.warn("Error initializing the keyStores", e);
    }
    finally
    {
      IOUtils.closeQuietly(in);

      // Unlike the other two stores, a failed client trust store is replaced by an empty one held
      // only in memory, so the c2s factories can still be built; it reaches disk only through
      // saveStores.
      if (error)
      {
        // Fall back to an empty in-memory client trust store
        try
        {
          c2sTrustStore = KeyStore.getInstance(storeType);
          c2sTrustStore.load(null, c2sTrustpass.toCharArray());
        }
        catch (Exception ex)
        {
          c2sTrustStore = null;
          c2sFactory = null;
          LOGGER.warn("Error initializing the keyStores", ex);
        }
        error = false;
      }
    }

    // The factories are built only after all three stores are settled, because resetFactory reads
    // the static fields.
    resetFactory();
  }

  private SslConfig()
  {
  }

  /**
   * For recreating the server sockets after editing a store.
   */
  private static void resetFactory()
  {
    try
    {
      String algorithm = "TLS";
      s2sContext = SSLContext.getInstance(algorithm);
      c2sContext = SSLContext.getInstance(algorithm);

      // The store password also unlocks the private key entries, so each key entry must use the
      // same password as the store.
      KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyFactory.init(keyStore, getKeyPassword().toCharArray());
      TrustManagerFactory s2sTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      s2sTrustFactory.init(s2sTrustStore);

      s2sContext.init(keyFactory.getKeyManagers(), s2sTrustFactory.getTrustManagers(), new SecureRandom());

      s2sFactory = s2sContext.getServerSocketFactory();

      // Identity comparison: it is true when the initializer aliased the two trust stores or when
      // both are null, and then one context serves both roles.
      if (s2sTrustStore == c2sTrustStore)
      {
        c2sContext = s2sContext;
        c2sFactory = s2sFactory;
      }
      else
      {
        TrustManagerFactory c2sTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        c2sTrustFactory.init(c2sTrustStore);

        c2sContext.init(keyFactory.getKeyManagers(), c2sTrustFactory.getTrustManagers(), new SecureRandom());
        c2sFactory = c2sContext.getServerSocketFactory();
      }
      // Outgoing client sockets use the c2s context, so they present the same key and trust what
      // the client trust store holds.
      s2cFactory = c2sContext.getSocketFactory();
    }
    catch (Exception e)
    {
      // Passwords are masked, and only the store type and the paths are logged.
      LOGGER.error("SSLConfig factory setup problem.\n" + "  storeType: [" + storeType + "]\n" + "  keyStoreLocation: ["
          + keyStoreLocation + "]\n" + "  keypass: [***]\n" + "  s2sTrustStoreLocation: [" + s2sTrustStoreLocation
          + "]\n" + "  s2sTrustpass: [***]\n" + "  c2sTrustStoreLocation: [" + c2sTrustStoreLocation + "]\n"
          + "  c2sTrustpass: [***]", e);

      // Clearing the stores makes getKeyStore throw and makes saveStores fail with IOException
      // from then on.
      keyStore = null;
      s2sTrustStore = null;
      c2sTrustStore = null;
      s2sFactory = null;
      c2sFactory = null;
    }
  }

  public static KeyStore getKeyStore() throws IOException
  {
    // Throws an IOException with no message when the key store was dropped during loading or
    // factory setup.
    if (keyStore == null)
      throw new IOException();
    return keyStore;
  }

  public static String getKeyPassword()
  {
    // The same string unlocks the key store, both trust stores and the private keys (see
    // resetFactory).
    return keypass;
  }

  /**
   * Server socket factory of the stream transport (null when the setup failed).
   */
  public static SSLServerSocketFactory getC2sFactory()
  {
    // Same object as the s2s server factory when both trust stores are one object.
    return c2sFactory;
  }

  /**
   * Client socket factory of the stream transport (null when the setup failed).
   */
  public static SSLSocketFactory getS2cFactory()
  {
    return s2cFactory;
  }

  /**
   * To save changes to our keyStores.
   * 
   * @throws IOException
   *           if anything goes wrong
   */
  public static void saveStores() throws IOException
  {
    FileOutputStream out = null;
    try
    {
      // Stricly this is not neccessary wince all paths start at HOME, but this ensures our code
      // will work if we change this asumption.
      File keyStoreDirectory = new File(keyStoreLocation).getParentFile();
      // The parent directory is created first so that FileOutputStream can create the file.
      if (!keyStoreDirectory.exists())
        keyStoreDirectory.mkdirs();

      out = new FileOutputStream(keyStoreLocation);
      // The key store is written without a null check; if it was dropped, the resulting
      // NullPointerException reaches the generic catch and surfaces as IOException.
      keyStore.store(out, keypass.toCharArray());
      LOGGER.debug("Saving keyStore to {}", keyStoreLocation);
      // there is no simple way to find out whether the file was modified or created anew
      // or deleted.
      // therefore, let's just save it regardless of having changed or not.
      if (s2sTrustStore != null)
      {
        File s2sTrustStoreDirectory = new File(s2sTrustStoreLocation).getParentFile();
        if (!s2sTrustStoreDirectory.exists())
          s2sTrustStoreDirectory.mkdirs();

        out = new FileOutputStream(s2sTrustStoreLocation);
        s2sTrustStore.store(out, s2sTrustpass.toCharArray());
        LOGGER.debug("Saving s2sTrustStore to {}", s2sTrustStoreLocation);
      }
      if (c2sTrustStore != null)
      {
        File c2sTrustStoreDirectory = new File(c2sTrustStoreLocation).getParentFile();
        if (!c2sTrustStoreDirectory.exists())
          c2sTrustStoreDirectory.mkdirs();

        out = new FileOutputStream(c2sTrustStoreLocation);
        c2sTrustStore.store(out, c2sTrustpass.toCharArray());
        LOGGER.debug("Saving c2sTrustStore to {}", c2sTrustStoreLocation);
      }
    }
    catch (IOException e)
    {
      // IOExceptions pass through unchanged; any other exception is rewrapped as IOException,
      // keeping only its message and not its cause.
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }
    finally
    {
      IOUtils.closeQuietly(out);
    }
  }
}
