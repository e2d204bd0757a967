package org.ellenix.transport.dispatcher;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each outgoing message on one transport and notifies its observers of each incoming one.
 * <p>
 * Routing: a destination id that is null, "BROADCAST" or an agent the agent register knows goes to
 * the datagram transport; any other (clients) to the OSGi transport when the destination address
 * has an OSGi identifier, else to the stream transport. A missing transport falls back to one that
 * exists.
 */
@SuppressWarnings("deprecation")
public class TransportDispatcher extends Observable implements ITransportDispatcher, IRawReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransportDispatcher.class);

    private final ITransport datagramTransport;
    private final ITransport streamTransport;
    private final ITransport osgiTransport;

    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    /** Dispatcher of a bundle's connector: OSGi transport only. */
    public TransportDispatcher(final ITransport osgi) {
        this(null, null, osgi);
    }

    public TransportDispatcher(final ITransport datagram, final ITransport stream) {
        this(datagram, stream, null);
    }

    /** Any transport may be null. Registers itself as receive callback of each. */
    public TransportDispatcher(final ITransport datagram, final ITransport stream, final ITransport osgi) {
        this.datagramTransport = datagram;
        this.streamTransport = stream;
        this.osgiTransport = osgi;
        for (ITransport t : new ITransport[] {datagram, stream, osgi}) {
            if (t != null) {
                t.registerReceiveCallBack(this);
            }
        }
    }

    @Override
    public final void addNewObserver(final Observer o) {
        addObserver(o);
    }

    /** Incoming data: deserialized and passed to the observers; garbage is dropped. */
    @Override
    public final void receiveData(final Object senderId, final byte[] data) {
        final Message msg = MessageHandler.deserializeFromByteArray(data);
        if (msg == null) {
            LOGGER.debug("Dropping {} bytes from {} that are no message", data == null ? 0 : data.length, senderId);
            return;
        }
        // One change flag serves all transport threads: set and notify together.
        synchronized (this) {
            setChanged();
            notifyObservers(msg);
        }
    }

    /** Outgoing message: sent at once on the transport the routing picks. */
    @Override
    public final void update(final Observable o, final Object arg) {
        if (!(arg instanceof Message)) {
            LOGGER.debug("Ignoring update that is no message: {}", arg);
            return;
        }
        final Message msg = (Message) arg;
        final ITransport transport = route(msg);
        if (transport == null) {
            LOGGER.warn("No transport for message to {}", msg.getDestinationId());
            return;
        }
        transport.send(msg);
    }

    private ITransport route(final Message msg) {
        final String destId = msg.getDestinationId();
        if (datagramTransport != null
                && (destId == null || "BROADCAST".equals(destId) || isKnownAgent(destId))) {
            return datagramTransport;
        }
        if (osgiTransport != null && msg.getDestinationAddress() != null
                && msg.getDestinationAddress().getOsgiIdentifier() != null) {
            return osgiTransport;
        }
        if (streamTransport != null) {
            return streamTransport;
        }
        return datagramTransport != null ? datagramTransport : osgiTransport;
    }

    private static boolean isKnownAgent(final String id) {
        final AgentRegister ar;
        try {
            ar = AgentHandler.getInstance().getAgentRegister();
        } catch (RuntimeException e) {
            // no agent in this JVM
            return false;
        }
        // The register holds clients too: an agent is an entry with a UDP port.
        return id.equals(ar.getMyId()) || (ar.containsClient(id) && ar.getTransportUDPPort(id) > 0);
    }

    /** Idles until shutDown(). */
    @Override
    public final void run() {
        try {
            shutdownLatch.await();
        } catch (InterruptedException e) {
            LOGGER.info(e.getMessage());
        }
    }

    @Override
    public final void shutDown() {
        for (ITransport t : new ITransport[] {datagramTransport, streamTransport, osgiTransport}) {
            if (t != null) {
                t.shutdown();
            }
        }
        shutdownLatch.countDown();
    }

    public final ITransport getOsgiTransport() {
        return osgiTransport;
    }
}
