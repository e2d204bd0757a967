package org.ellenix.messaging;

import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.messagehandler.MessageHandler;
import org.junit.Test;

/**
 * Unit test to check if the KOR Update message can be serialized successfully
 *
 */
public class TestKorUpdateHandling extends TestCase
{
    /**
     * Test the serialization of the current kor
     * @throws InterruptedException
     * @throws IOException
     */
    @Test
    public void testKorUpdateSerialization() throws InterruptedException, IOException
    {
        Core core = Core.getInstance();
        // The assert below requires a non-null message for since-ID -1.
        Message msg = core.getAgentRegister().getStructureUpdateMessageSinceID(-1);
        assertTrue(msg != null);

        byte[] serialized = MessageHandler.serializeToByteArray(msg);

        Message restored = MessageHandler.deserializeFromByteArray(serialized);
        byte[] restoredSerialized = MessageHandler.serializeToByteArray(restored);

        // Comparing bytes instead of objects needs no equals on the message, but requires equal
        // content to serialize to identical bytes.
        assertTrue(Arrays.equals(serialized, restoredSerialized));
    }

}
