/*
 * Serves one accepted socket on a daemon thread: reads frames, each a four-byte length and then
 * that many bytes, and hands each payload to the receiver with the peer's address. The loop ends
 * only when a read fails, and the socket is closed on every exit.
 */
package org.ellenix.transport.stream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one accepted connection: reads length-prefixed messages until the peer closes and hands
 * each to the listener.
 */
public class MultiStreamServerThread extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiStreamServerThread.class);

    private final Socket socket;
    private final IRawReceiver listener;

    public MultiStreamServerThread(final Socket connection, final IRawReceiver receiver) {
        super("MultiStreamServerThread");
        setDaemon(true);
        this.socket = connection;
        this.listener = receiver;
    }

    @Override
    public final void run() {
        try (Socket s = socket) {
            final DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                // readInt blocks until the next frame; a peer that closes cleanly between frames
                // shows up here as EOFException.
                final byte[] payload = new byte[in.readInt()];
                // readFully waits for the whole payload, so a frame split over several TCP
                // segments still arrives as one array.
                in.readFully(payload);
                LOGGER.trace("Received {} bytes from {}", payload.length, s.getInetAddress());
                listener.receiveData(new TransportAddress(s.getInetAddress()), payload);
            }
        } catch (EOFException e) {
            LOGGER.trace("Connection closed by peer");
        } catch (IOException e) {
            LOGGER.info("I/O exception on connection from {}: {}", socket.getInetAddress(), e.getMessage());
        }
    }
}
