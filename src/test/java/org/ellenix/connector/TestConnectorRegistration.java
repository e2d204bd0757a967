/*
 * Checks that registration adds the client to the core's register and sets the KOR subtree, and
 * that a registration attempt sent to a port with no listener is retried.
 */
package org.ellenix.connector;

import java.io.IOException;

import junit.framework.TestCase;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.Core;
import org.ellenix.exceptions.VslException;
import org.junit.Test;

public class TestConnectorRegistration extends TestCase {

  private static final String CLIENT_ID = "foobar_tcregistration_id";

  @Test
  public final void testConnectorRegistration() throws InterruptedException, VslException,
      IOException {
    Core core = Core.getInstance();

    // some sanity checks can't hurt, can they
    Connector c = new Connector();
    c.setSyncMessageWaitTimeout(500);
    // Before registration the client is unknown to the core and getKORSubtree is null.
    assertFalse(core.getClientRegister().containsClient(CLIENT_ID));
    assertEquals(null, c.getKORSubtree());

    // actual check
    c.registerService(CLIENT_ID, "/services/connector");

    assertTrue(core.getClientRegister().containsClient(CLIENT_ID));
    assertNotNull(c.getKORSubtree());

  }

  // A registration the agent does not answer in time is tried again.
  @Test
  public final void testRegistrationRetry() throws Exception {
    final Core core = Core.getInstance();
    final String port = DssosGlobals.getProperty("transport.tcp.port");
    final int wait = Connector.WAIT_FOR_TCP_RESPONSE;
    // A 400 ms setting makes each synchronous wait 2000 ms (5 × 400), so the first attempt times
    // out quickly.
    Connector.WAIT_FOR_TCP_RESPONSE = 400;
    try {
      // the first request goes to a port nobody listens on
      DssosGlobals.setProperty("transport.tcp.port", "65000");
      final Connector c = new Connector();
      // After one second this thread restores the real port; since sendMessage reads the port on
      // every send, a retry after the first 2000 ms wait reaches the agent.
      new Thread(() -> {
        try {
          Thread.sleep(1000);
        } catch (final InterruptedException e) {
          return;
        }
        DssosGlobals.setProperty("transport.tcp.port", port);
      }).start();
      c.registerService("retried", "/services/connector");
      assertTrue(core.getClientRegister().containsClient("retried"));
      c.shutdown();
    } finally {
      DssosGlobals.setProperty("transport.tcp.port", port);
      Connector.WAIT_FOR_TCP_RESPONSE = wait;
    }
  }
}
