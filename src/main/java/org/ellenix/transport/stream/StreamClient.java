package org.ellenix.transport.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

import org.ellenix.transport.TransportAddress;
import org.ellenix.utils.CipherSuiteFilter;
import org.ellenix.utils.SslConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS over TCP client. Every send opens a connection, writes one length-prefixed message and closes
 * it.
 */
public class StreamClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamClient.class);

    /** Time in ms to wait for a connection. */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * Send data to the destination's TCP port (its port when no TCP port is set).
     * 
     * @param destination
     *            Where the message shall go to.
     * @param payload
     *            Data to send.
     * @return true if the data was written, false otherwise.
     */
    public final boolean send(final TransportAddress destination, final byte[] payload) {
        if ((payload == null) || (destination == null) || (destination.getIpAddress() == null)) {
            LOGGER.debug("Message payload or destination was null, cannot send.");
            return false;
        }
        final Integer port = destination.getTcpPort() != -1 ? Integer.valueOf(destination.getTcpPort())
                : destination.getPort();
        if (port == null) {
            LOGGER.debug("Destination port was null, message wasn't sent");
            return false;
        }
        try (SSLSocket socket = (SSLSocket) SslConfig.getS2cFactory().createSocket()) {
            socket.setEnabledCipherSuites(CipherSuiteFilter.filterCipherSuites(socket.getEnabledCipherSuites()));
            socket.connect(new InetSocketAddress(destination.getIpAddress(), port), CONNECT_TIMEOUT);
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            LOGGER.trace("Sent {} bytes to {}:{}", payload.length, destination.getIpAddress(), port);
            return true;
        } catch (IOException e) {
            LOGGER.error("I/O error while sending to {}:{}: {}", destination.getIpAddress(), port, e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            LOGGER.error("Target address null or port out of range {}", e.getMessage());
            return false;
        }
    }
}
