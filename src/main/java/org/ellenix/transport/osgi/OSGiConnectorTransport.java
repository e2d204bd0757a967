package org.ellenix.transport.osgi;

import java.util.Collections;
import java.util.List;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.SynchronizedResponseHandler;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bundle's end of the OSGi transport: finds the {@link OSGiAgentTransport} in the OSGi service
 * registry and hands it serialized messages on the caller's thread (no thread of its own). Data
 * from the agent goes to the registered receiver, at first the response handler.
 */
public class OSGiConnectorTransport implements ITransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(OSGiConnectorTransport.class);

    private final BundleContext context;
    private final String bundleName;
    private volatile IRawReceiver receiver;
    private final IRawReceiver fromAgent = (senderId, data) -> receiver.receiveData(senderId, data);
    private OSGiAgentTransport agent;

    public OSGiConnectorTransport(final SynchronizedResponseHandler srh, final BundleContext ctx) {
        receiver = srh;
        context = ctx;
        bundleName = ctx.getBundle().getSymbolicName() + "_" + ctx.getBundle().getVersion();
    }

    /** The agent transport, looked up and told about this bundle on first use; null if none. */
    private synchronized OSGiAgentTransport getAgent() {
        if (agent == null) {
            final ServiceReference<?> ref = context.getServiceReference(OSGiAgentTransport.class.getName());
            if (ref != null) {
                agent = (OSGiAgentTransport) context.getService(ref);
            }
            if (agent != null) {
                agent.addConnector(bundleName, fromAgent);
            }
        }
        return agent;
    }

    @Override
    public void send(final Message message) {
        final OSGiAgentTransport agentTransport = getAgent();
        if (agentTransport == null) {
            LOGGER.warn("No ELLENIX agent in the OSGi service registry, dropping {}", message);
            return;
        }
        agentTransport.receiveFromConnector(bundleName, message.getSerialized());
    }

    @Override
    public void registerReceiveCallBack(final IRawReceiver callback) {
        receiver = callback;
    }

    @Override
    public void addConnectionEndpoint(final EndpointIdentifier id) {
        // the agent is found in the service registry
    }

    @Override
    public void removeConnectionEndpoint(final EndpointIdentifier id) {
        // the agent is found in the service registry
    }

    @Override
    public List<EndpointIdentifier> getConnectedIdentifiers() {
        return Collections.emptyList();
    }

    @Override
    public void run() {
        // sends run on the caller's thread
    }

    @Override
    public synchronized void shutdown() {
        if (agent != null) {
            agent.removeConnector(bundleName);
            agent = null;
        }
    }
}
