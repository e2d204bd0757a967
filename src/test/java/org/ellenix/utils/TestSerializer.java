/*
 * Round-trip test for message serialization. A mock message with source and destination addresses
 * and a source id is serialized with getSerialized, rebuilt by
 * MessageHandler.deserializeFromByteArray, and compared field by field. A second part sends a
 * knowledge-setting message, whose value holds characters that need escaping, through
 * serializeToByteArray and back, and checks that the value is unchanged.
 */
package org.ellenix.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import junit.framework.TestCase;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.exceptions.InvalidPortNumberException;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

public class TestSerializer extends TestCase
{

  /**
   * Just some totally random port that theoretically should be unused and valid at the same time.
   */
  private static final int TEST_PORT = 53231;

  @Test
  public final void testMessageSerialization() throws UnknownHostException, NullPointerException, InvalidPortNumberException
  {
    Message original = new MockMessage();

    // Loopback address with the fixed test port; the same address serves as both source and
    // destination below.
    TransportAddress ta = new TransportAddress(InetAddress.getByName("127.0.0.1"), TEST_PORT);

    byte[] payload = new byte[2048];
    Random r = new Random();
    r.nextBytes(payload);

    original.setDestinationAddress(ta);
    original.setSourceAddress(ta);
    original.setSourceId("original agent id");

    // Serialize+Deserialize message
    byte[] serializedMessage = original.getSerialized();
    Message restored = MessageHandler.deserializeFromByteArray(serializedMessage);

    // Check that contents identical
    assertEquals(original.getClass(), restored.getClass());
    assertEquals(original.getId(), restored.getId());
    assertEquals(original.isError(), restored.isError());
    assertEquals(original.isResponse(), restored.isResponse());
    assertEquals(original.getDestinationAddress(), restored.getDestinationAddress());
    // The port is compared on its own as well as through the address equality above.
    assertEquals(original.getDestinationAddress().getPort(), restored.getDestinationAddress().getPort());
    assertEquals(original.getSourceId(), restored.getSourceId());

    /*
     * Let's look at some special cases, as well: - encoding of special charactes (like & in knowledge messages)
     */

    SetKnowledge set = new SetKnowledge();
    // Contains &, < and >, which escapeXml rewrites, so equality after the round trip shows the
    // value comes back exactly as set.
    String value = "!@#$%^&*()_+]}\\|/?.>,<";
    set.setValue(value);
    SetKnowledge setRestored = (SetKnowledge) MessageHandler.deserializeFromByteArray(MessageHandler.serializeToByteArray(set));
    assertEquals(value, setRestored.getValue());
    // Prints the raw and the XML-escaped forms for inspection only; nothing is asserted on them.
    System.out.println("value: " + value);
    System.out.println("escaped: " + StringEscapeUtils.escapeXml(value));
  }

}
