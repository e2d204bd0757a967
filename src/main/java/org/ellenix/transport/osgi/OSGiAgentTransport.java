package org.ellenix.transport.osgi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's end of the OSGi transport. The bundle activator publishes it in the OSGi service
 * registry; each bundle's {@link OSGiConnectorTransport} registers there under its bundle name
 * ("symbolicName_version") and hands over serialized messages. Only byte[] crosses the boundary.
 */
public class OSGiAgentTransport implements ITransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(OSGiAgentTransport.class);

    private final Map<String, IRawReceiver> connectors = new ConcurrentHashMap<String, IRawReceiver>();
    private volatile IRawReceiver receiver;

    /** Called by a connector transport: replies for osgiId go to connector. */
    public void addConnector(final String osgiId, final IRawReceiver connector) {
        connectors.put(osgiId, connector);
    }

    public void removeConnector(final String osgiId) {
        connectors.remove(osgiId);
    }

    /** Called by a connector transport with a serialized message from the bundle osgiId. */
    public void receiveFromConnector(final String osgiId, final byte[] data) {
        final IRawReceiver r = receiver;
        if (r == null) {
            LOGGER.warn("No receiver registered, dropping data from {}", osgiId);
            return;
        }
        r.receiveData(new TransportAddress(osgiId), data);
    }

    @Override
    public void send(final Message message) {
        final TransportAddress destination = message.getDestinationAddress();
        final IRawReceiver connector = destination == null || destination.getOsgiIdentifier() == null
                ? null : connectors.get(destination.getOsgiIdentifier());
        if (connector == null) {
            LOGGER.warn("No OSGi connector registered for {}, dropping {}", destination, message);
            return;
        }
        connector.receiveData(message.getSourceAddress(), message.getSerialized());
    }

    @Override
    public void registerReceiveCallBack(final IRawReceiver callback) {
        receiver = callback;
    }

    @Override
    public void addConnectionEndpoint(final EndpointIdentifier id) {
        // connectors register themselves
    }

    @Override
    public void removeConnectionEndpoint(final EndpointIdentifier id) {
        // connectors register themselves
    }

    @Override
    public List<EndpointIdentifier> getConnectedIdentifiers() {
        return Collections.emptyList();
    }

    @Override
    public void run() {
        // sends and receives run on the caller's thread
    }

    @Override
    public void shutdown() {
        connectors.clear();
    }
}
