package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

import org.ellenix.transport.IRawReceiver;
import org.ellenix.utils.CipherSuiteFilter;
import org.ellenix.utils.SslConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Accepts TLS connections on one socket address and serves each on its own thread. */
public class StreamServer implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamServer.class);

    /** Time in ms shutdown() waits for run() to end. */
    private static final int JOIN_TIMEOUT = 2000;

    private final SSLServerSocket serverSocket;

    /** Object to call on data arrival. */
    private IRawReceiver listener;

    /** The thread in run(), if any. */
    private volatile Thread runner;

    /**
     * Binds at once.
     * 
     * @param socketAddress
     *            address and port to listen on
     * @throws IOException
     *             if the address cannot be bound, e.g. the port is taken
     */
    public StreamServer(final InetSocketAddress socketAddress) throws IOException {
        serverSocket = (SSLServerSocket) SslConfig.getC2sFactory().createServerSocket();
        try {
            serverSocket.setEnabledCipherSuites(
                    CipherSuiteFilter.filterCipherSuites(serverSocket.getEnabledCipherSuites()));
            serverSocket.setNeedClientAuth(true);
            serverSocket.bind(socketAddress);
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        LOGGER.info("Socket bound to {}", socketAddress);
    }

    public final void setReceiveListener(final IRawReceiver receiver) {
        this.listener = receiver;
    }

    /** Accept connections until shutdown(). */
    @Override
    public final void run() {
        runner = Thread.currentThread();
        while (!serverSocket.isClosed()) {
            try {
                final Socket connection = serverSocket.accept();
                new MultiStreamServerThread(connection, listener).start();
            } catch (IOException e) {
                // shutdown() closes the socket, which makes a blocked accept throw.
                if (!serverSocket.isClosed()) {
                    LOGGER.info("I/O exception while accepting: {}", e.getMessage());
                }
            }
        }
    }

    /** Stop accepting and free the port; returns when run() has ended. */
    public final void shutdown() {
        LOGGER.debug("Shutting down StreamServer {}", serverSocket.getLocalSocketAddress());
        try {
            serverSocket.close();
            // A blocked accept keeps the port bound until its thread has woken up.
            final Thread t = runner;
            if (t != null && t != Thread.currentThread()) {
                t.join(JOIN_TIMEOUT);
            }
        } catch (IOException e) {
            LOGGER.debug(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
