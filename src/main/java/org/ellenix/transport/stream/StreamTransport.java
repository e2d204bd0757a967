/*
 * Queues outgoing messages in send() and writes them one at a time from run(), while StreamServer
 * instances, one per bound socket address, receive. addConnectionEndpoint binds servers on the
 * endpoint interface's unicast addresses plus LOCALHOST_IPV4 and records them per endpoint, so
 * removeConnectionEndpoint and shutdown() close exactly those. registerReceiveCallBack must be
 * called first, since each server gets the listener that is current when it is bound. All access
 * to the servers map synchronizes on it.
 */
package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ellenix.exceptions.IllegalEndpointIdentifierException;
import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link ITransport} interface for TLS over TCP.
 */
public class StreamTransport implements ITransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamTransport.class);

    /** Time in ms run() waits for a message before checking for shutdown. */
    public static final int DEFAULT_CHECK_QUEUE_SLEEP = 100;

    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    /** The servers of each endpoint, by the socket address each has bound. */
    private final Map<EndpointIdentifier, Map<InetSocketAddress, StreamServer>> servers =
        new HashMap<EndpointIdentifier, Map<InetSocketAddress, StreamServer>>();

    private final StreamClient client = new StreamClient();

    private volatile boolean shutdown;
    private IRawReceiver listener;

    /**
     * Binds a server on every unicast address of the endpoint's interface and on 127.0.0.1, at the
     * endpoint's port.
     * 
     * @throws IOException
     *             if an address cannot be bound; nothing of this endpoint stays bound then
     */
    @Override
    public final void addConnectionEndpoint(final EndpointIdentifier identifier) throws IOException {
        // Without a listener no server is bound and the endpoint is not recorded, so
        // getConnectedIdentifiers() will not list it.
        if (listener == null) {
            LOGGER.warn("No receive listener registered, call "
                + "registerReceiveCallback() prior to addConnectionEndpoint()");
            return;
        }
        final NetworkInterface iface = identifier.getInterface();
        if (iface == null) {
            throw new IllegalEndpointIdentifierException("Endpoint-interface was null or empty");
        }
        final List<InetAddress> addresses = NetInterfaces.getInterfaceInetAddresses(iface, true);
        // getInterfaceInetAddresses returns a fresh ArrayList, so adding to it here does not
        // change the interface.
        addresses.add(InetAddress.getByName(LOCALHOST_IPV4));

        // Holds the servers built in this call, kept out of the map until all have bound, so a
        // failure can close just these.
        final Map<InetSocketAddress, StreamServer> started = new HashMap<InetSocketAddress, StreamServer>();
        synchronized (servers) {
            try {
                for (InetAddress adr : addresses) {
                    final InetSocketAddress socket = new InetSocketAddress(adr, identifier.getPort());
                    // Skips an address listed twice and any socket address already held by any
                    // endpoint; that socket stays owned by the endpoint that bound it first.
                    // Re-adding an endpoint therefore binds only addresses that are new on its
                    // interface.
                    if (started.containsKey(socket) || isBound(socket)) {
                        continue;
                    }
                    // StreamServer binds in its constructor, so a taken port throws here.
                    started.put(socket, new StreamServer(socket));
                }
            } catch (IOException e) {
                // Closes the servers bound earlier in this call before rethrowing; none of them
                // has a thread yet.
                for (StreamServer server : started.values()) {
                    server.shutdown();
                }
                throw e;
            }
            for (StreamServer server : started.values()) {
                server.setReceiveListener(listener);
                final Thread t = new Thread(server);
                t.setName("StreamServer");
                t.setDaemon(true);
                t.start();
            }
            // Merging keeps the servers from an earlier call for the same endpoint.
            if (servers.containsKey(identifier)) {
                servers.get(identifier).putAll(started);
            } else {
                servers.put(identifier, started);
            }
        }
    }

    private boolean isBound(final InetSocketAddress socket) {
        for (Map<InetSocketAddress, StreamServer> bound : servers.values()) {
            if (bound.containsKey(socket)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void removeConnectionEndpoint(final EndpointIdentifier identifier) {
        synchronized (servers) {
            final Map<InetSocketAddress, StreamServer> bound = servers.remove(identifier);
            if (bound != null) {
                for (StreamServer server : bound.values()) {
                    server.shutdown();
                }
            }
        }
    }

    @Override
    public final void send(final Message msg) {
        if (msg == null || msg.getDestinationAddress() == null) {
            LOGGER.info("Message or destination address was null, cannot send");
            return;
        }
        // Queued rather than sent at once; nothing goes out until run() is running on some thread.
        queue.offer(msg);
    }

    @Override
    public final void registerReceiveCallBack(final IRawReceiver receiver) {
        this.listener = receiver;
    }

    /** Sends queued messages until shutdown(). */
    @Override
    public final void run() {
        // The poll timeout bounds how late the loop sees the flag after shutdown(): about
        // DEFAULT_CHECK_QUEUE_SLEEP, 100 ms, plus any send in progress.
        while (!shutdown) {
            try {
                final Message msg = queue.poll(DEFAULT_CHECK_QUEUE_SLEEP, TimeUnit.MILLISECONDS);
                // Each send opens its own TLS connection; a failed message is logged and dropped,
                // not queued again.
                if (msg != null && !client.send(msg.getDestinationAddress(), msg.getSerialized())) {
                    LOGGER.error("Error while sending a message");
                }
            } catch (InterruptedException e) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    @Override
    public final void shutdown() {
        LOGGER.debug("Shutting down StreamTransport");
        // Stops run() at its next check; messages still in the queue are not sent.
        shutdown = true;
        synchronized (servers) {
            for (Map<InetSocketAddress, StreamServer> bound : servers.values()) {
                for (StreamServer server : bound.values()) {
                    server.shutdown();
                }
            }
            servers.clear();
        }
    }

    @Override
    public final List<EndpointIdentifier> getConnectedIdentifiers() {
        synchronized (servers) {
            return new ArrayList<EndpointIdentifier>(servers.keySet());
        }
    }
}
