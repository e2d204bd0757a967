/*
 * Checks that sendSynchronized returns a Future that an incoming response completes. The test
 * sends a request, then sends a clone marked as a response to this agent's own IPv4 address and
 * UDP port taken from the agent register. It then waits up to five seconds for the Future.
 */
package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

public class TestWorkerDispatcher extends TestCase
{

    @Test
    public void testMessageSynchronization() throws IOException
    {
        Core core = Core.getInstance();

        IWorkerDispatcher wd = core.getWorkerDispatcher();

        Message request = new MockMessage();
        Future<Message> futureResponse = wd.sendSynchronized(request);

        // The final assertion expects the response's id to match the request's, so the dummy is
        // cloned from the request rather than built fresh.
        Message responseDummy = (Message) request.clone();
        responseDummy.setResponse(true);

        InetAddress address = core.getAgentRegister().getTransportIPv4Address(core.getMyAgentID());
        int port = core.getAgentRegister().getTransportUDPPort(core.getMyAgentID());

        TransportAddress localAddress = new TransportAddress(address, port);

        responseDummy.setDestinationAddress(localAddress);
        responseDummy.setSourceId("foooobar");
        wd.send(responseDummy);

        try {
            Message response = futureResponse.get(5000, TimeUnit.MILLISECONDS);

            assertEquals(request.getId(), response.getId());

        } catch (Exception e)
        {
            // A timeout or any other exception from get turns into a test failure carrying the
            // exception's message.
            fail(e.getMessage());
        }
    }
}
