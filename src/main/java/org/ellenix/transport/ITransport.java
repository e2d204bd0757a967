package org.ellenix.transport;

import java.io.IOException;
import java.util.List;

import org.ellenix.messaging.Message;

/**
 * Meta interface offering messaging functions for all dssos transport
 * protocols.
 * 
 * 
 */
public interface ITransport extends Runnable {
    /** definition of the ipv4 loopback address. */
    public static final String LOCALHOST_IPV4 = "127.0.0.1";
    /** definition of the ipv6 loopback address. */
    public static final String LOCALHOST_IPV6 = "::1";

    /**
     * @param id
     *            connect to the destination the transport.
     * @throws IOException
     *             if previously added identifier is ok.
     */
    void addConnectionEndpoint(EndpointIdentifier id) throws IOException;

    /**
     * Remove id from the transport (i.e. disconnect from the destination).
     * 
     * @param id
     *            destination identifier to remove.
     */
    void removeConnectionEndpoint(EndpointIdentifier id);

    /**
     * Send message to the destinations specified through the message method.
     * 
     * @param message
     *            message to send to the connected recipient.
     */
    void send(Message message);

    /**
     * Registers callback for receiving data.
     * 
     * @param callback
     *            receiver to register.
     */
    void registerReceiveCallBack(IRawReceiver callback);

    /** Close all connections and stop the transport listener. */
    void shutdown();

    /**
     * Get a list of all connectedIdentifiers.
     * 
     * @return List of EndPointIdentifiers. The list is not ordered.
     */
    List<EndpointIdentifier> getConnectedIdentifiers();
}
