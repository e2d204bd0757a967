/*
 * In-memory ITransport for tests that keeps the serialized bytes of the last sent message. With
 * tunneling enabled and a receiver registered, send hands those bytes straight to the receiver,
 * looping the message back without a network.
 */
package org.ellenix.messaging;

import java.util.List;

import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;

/**
 * A dummy implementation of ITransport for testing purposes
 * 
 */
public class MockTransport implements ITransport {
    private byte[] lastMessageSent;
    private IRawReceiver receiver;
    private boolean tunnelDirectlyToReceiver = false;

    @Override
    public void send(Message msg) {
        byte[] srlMsg = msg.getSerialized();
        lastMessageSent = srlMsg;
        // Both conditions are needed: with no receiver there is nowhere to deliver, and tunneling
        // is off by default. The destination address is passed as the source id.
        if ((receiver != null) && tunnelDirectlyToReceiver) {
            receiver.receiveData(msg.getDestinationAddress(), srlMsg);
        }
    }

    @Override
    public final void shutdown() {

    }

    @Override
    public final void run() {

    }

    public final byte[] getLastMessageSent() {
        if (lastMessageSent != null) {
            // Returns a copy, so the test cannot alter the recorded bytes.
            return lastMessageSent.clone();
        }
        return null;
    }

    public final void setTunnelToReceiver(boolean doTunnel) {
        tunnelDirectlyToReceiver = doTunnel;
    }

    @Override
    public void addConnectionEndpoint(EndpointIdentifier endpoint) {

    }

    @Override
    public void registerReceiveCallBack(IRawReceiver receivingMethod) {
        receiver = receivingMethod;
    }

    @Override
    public void removeConnectionEndpoint(EndpointIdentifier endpoint) {

    }

    @Override
    public List<EndpointIdentifier> getConnectedIdentifiers() {
        return null;
    }

}
