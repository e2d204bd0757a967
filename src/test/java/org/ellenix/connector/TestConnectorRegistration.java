package org.ellenix.connector;

import java.io.IOException;

import junit.framework.TestCase;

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
    assertFalse(core.getClientRegister().containsClient(CLIENT_ID));
    assertEquals(null, c.getKORSubtree());

    // actual check
    c.registerService(CLIENT_ID, "/services/connector");

    assertTrue(core.getClientRegister().containsClient(CLIENT_ID));
    assertNotNull(c.getKORSubtree());

  }
}
