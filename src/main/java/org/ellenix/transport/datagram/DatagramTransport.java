package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.ellenix.exceptions.IllegalEndpointIdentifierException;
import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementations of the {@link ITransport} interface for UDP datagrams.
 */
public class DatagramTransport implements ITransport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DatagramTransport.class);

    /**
     * Sleep time between checks if the message queue is not empty.
     */
    public static final int DEFAULT_CHECK_QUEUE_SLEEP = 10; // ms

    /**
     * Maximum capacity of the message queue.
     */
    public static final int DEFAULT_QUEUE_CAPACITY = Integer.MAX_VALUE;

    private final LinkedBlockingQueue<Message> queue =
        new LinkedBlockingQueue<Message>(DEFAULT_QUEUE_CAPACITY);

    private final Map<EndpointIdentifier, List<DatagramServer>> servers =
        Collections.synchronizedMap(new HashMap<EndpointIdentifier, List<DatagramServer>>());

    private final DatagramClient client;

    /**
     * Flag indicating whether the transport will be shutdown.
     */
    private boolean shutdown;
    private IRawReceiver listener;

    /**
     * Number of message errors.
     */
    private int messageErrorCount;

    /** Default connection endpoint port. */
    public static final int DEFAULT_PORT = 6666;

    public static final int MAX_FRAG_SIZE = 500;

    /** List of already bound socket addresses. */
    private final List<InetSocketAddress> boundSocketAddresses = 
        Collections.synchronizedList(new LinkedList<InetSocketAddress>());

    /** The bound socket address of each started server. */
    private final Map<DatagramServer, InetSocketAddress> serverAddresses =
        Collections.synchronizedMap(new HashMap<DatagramServer, InetSocketAddress>());

    public DatagramTransport()
    {
        client = new DatagramClient();
        shutdown = false;
        listener = null;
        messageErrorCount = 0;
    }

    @Override
    final public void addConnectionEndpoint(final EndpointIdentifier identifier)
            throws IOException
    {
        if (listener == null) {
            LOGGER.warn("No receive listener registered, call "
                + "registerReceiveCallback() prior to addConnectionEndpoint()");
            return;
        }

        final NetworkInterface iface = identifier.getInterface();
        final Integer port = identifier.getPort();
        final InetAddress multicastGroup = identifier.getMulticast();
        if (iface == null) {
            throw new IllegalEndpointIdentifierException("Endpoint-interface "
                + "was null or empty");
        }
        try {
            // unicast address for the interface
            for (InetAddress adr : NetInterfaces
                    .getInterfaceInetAddresses(iface, true)) {
                final InetSocketAddress socket =
                    new InetSocketAddress(adr, port);
                if (boundSocketAddresses.contains(socket)) {
                    LOGGER.info("The socket "
                        + "{} for endpoint identifier {} was already added!", 
                        socket, identifier);
                    continue;
                }
                final DatagramServer server = new DatagramServer(socket);
                server.setReceiveListener(listener);
                startDatagramServer(server, identifier);
                boundSocketAddresses.add(socket);
                serverAddresses.put(server, socket);
            }

            // multicast
            final InetSocketAddress mcSocket =
                new InetSocketAddress(multicastGroup, port);
            if (multicastGroup != null 
                    && !boundSocketAddresses.contains(mcSocket)) {
                // this constructor joins the group; binding the group address alone joins nothing
                final DatagramServer server = new DatagramServer(multicastGroup, port);
                server.setReceiveListener(listener);
                startDatagramServer(server, identifier);
                boundSocketAddresses.add(mcSocket);
                serverAddresses.put(server, mcSocket);
            }

            //  localhost
            final InetSocketAddress loSocket = 
                new InetSocketAddress(InetAddress.getByName(LOCALHOST_IPV4), 
                    port);
            if (!boundSocketAddresses.contains(loSocket)) {
                final DatagramServer server = new DatagramServer(loSocket);
                server.setReceiveListener(listener);
                startDatagramServer(server, identifier);
                boundSocketAddresses.add(loSocket);
                serverAddresses.put(server, loSocket);
            }

        } catch (IllegalArgumentException e) {
            LOGGER.debug(e.getMessage());
            closeAllSockets(identifier);
        } catch (UnknownHostException e) {
            LOGGER.debug(e.getMessage());
            closeAllSockets(identifier);
        } catch (IOException e) {
            closeAllSockets(identifier);
            throw e;
        }
    }

    /**
     * Stops all servers that have been created for the given identifier.
     * 
     * @param identifier
     *            The identifier that holds the servers.
     */
    private void closeAllSockets(final EndpointIdentifier identifier)
    {
        synchronized (servers) {
            final List<DatagramServer> serverList = servers.remove(identifier);
            if (serverList != null) {
                for (DatagramServer server : serverList) {
                    server.shutdown();
                    boundSocketAddresses.remove(serverAddresses.remove(server));
                }
            }
        }
    }

    /**
     * Creates a thread with the runnable datagram server and adds it to the
     * server list.
     * 
     * @param server
     *            The server instance
     * @param identifier
     *            The endpoint the server is attached to
     */
    private void startDatagramServer(final DatagramServer server,
                                     final EndpointIdentifier identifier)
    {
        final Thread t = new Thread(server);
        t.setName("DatagramServer");
        t.setDaemon(true);
        t.start();

        synchronized (servers) {
            List<DatagramServer> serverList = servers.get(identifier);
            if (serverList == null) {
                serverList = new ArrayList<DatagramServer>();
            }
            serverList.add(server);
            servers.put(identifier, serverList);
        }
    }

    @Override
    final public void registerReceiveCallBack(final IRawReceiver receiver)
    {
        this.listener = receiver;
    }

    @Override
    final public void send(final Message msg)
    {
        if (msg == null || msg.getDestinationAddress() == null) {
            messageErrorCount++;
            LOGGER.info("Message or destination address was null, "
                + "cannot send");
            return;
        }

        LOGGER.trace("DatagramTransport received a message, "
            + "pushing it into queue.");
        if (!this.queue.offer(msg)) {
            messageErrorCount++;
            LOGGER.warn("Error trying to put a message into the LinkedBlockingQueue");
        }
    }

    /**
     * Take the next message from the message queue and hand it over to the
     * client. Results from {@link DatagramClient#send(TransportAddress, byte[])}
     * are logged.
     */
    @Override
    final public void run()
    {
        while (!shutdown) {
            Message msg = null;
            while (!this.queue.isEmpty()) {
                LOGGER.trace("Polling message from  queue");
                msg = this.queue.poll();

                if (msg != null) {
                    final byte[] serialized = msg.getSerialized();
                    LOGGER.trace("Passing {} byte {} message to client for "
                        + "sending.", serialized.length, msg.getClass()
                                                            .getSimpleName());
                    if (!client.send(msg.getDestinationAddress(), serialized)) {
                        LOGGER.error("Error while sending a message");
                        messageErrorCount++;
                    } else {
                        LOGGER.trace("Message sent successfully");
                    }
                }
            }
            try {
                Thread.sleep(DEFAULT_CHECK_QUEUE_SLEEP);
            }
            catch (final InterruptedException e) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    @Override
    final public void shutdown()
    {
        LOGGER.debug("Shutting down DatagramTransport");
        shutdown = true;
        if (servers == null) {
            return;
        }
        synchronized (servers) {
            if (!servers.isEmpty()) {
                for (Map.Entry<EndpointIdentifier, List<DatagramServer>> entry : servers
                    .entrySet()) {
                    for (DatagramServer server : entry.getValue()) {
                        server.shutdown();
                    }
                }
                servers.clear();
            }
        }
        boundSocketAddresses.clear();
        serverAddresses.clear();
    }

    @Override
    final public void removeConnectionEndpoint(
            final EndpointIdentifier identifier)
    {
        final List<DatagramServer> serverList = servers.remove(identifier);
        if (serverList != null) {
            for (DatagramServer server : serverList) {
                server.shutdown();
                boundSocketAddresses.remove(serverAddresses.remove(server));
            }
        }
    }

    @Override
    final public List<EndpointIdentifier> getConnectedIdentifiers()
    {
        return new ArrayList<EndpointIdentifier>(servers.keySet());
    }

    /**
     * Get the number of message errors. Will be counted, if a message addressed
     * to the client is null or an un-queuable {@link Message} was sent in
     * {@link #send(Message)} or if there was an error in
     * {@link DatagramClient#send(TransportAddress, byte[])}.
     * 
     * @return Number of message errors.
     */
    final public int getMessageErrorCount()
    {
        return messageErrorCount;
    }

    /**
     * Get list of bound (unicast/multicast) socket addresses.
     * 
     * @return All bound socket addresses.
     */
    final public List<InetSocketAddress> getBoundSocketAddresses()
    {
        return boundSocketAddresses;
    }
}
