package org.ellenix.messagehandler;

import java.util.Observer;

import org.ellenix.messaging.Message;
import org.ellenix.transport.TransportAddress;

/**
 * An IMessageHandler object provides the connection to other ELLENIX modules. It
 * routes the messages to the right modules according to their destination and
 * enables other module to send Messages to remote modules.
 *
 *
 *
 */
public interface IMessageHandler extends Observer {

    /**
     * Stops the listeners of given network interfaces and cleans up the
     * connections.
     */
    void shutdown();

    /**
     * Adds a new observer of this object. Usually the registry should be
     * registered here.
     *
     * @param observer
     *            Any Observer waiting for notifications.
     */
    void addNewObserver(Observer observer);

    /**
     * Sends a new {@link Message} to its destination.
     *
     * @param msg
     *            Any {@link Message} with destination set.
     */
    void send(Message msg);

    /**
     * This method is used to add destination addresses to static forwarding
     * destinations. The rationale for using such dests is the gateway
     * forwarding case in which a forwarding destination is meaningless for the
     * gateway itself, and thus the actual forwarding node is likely to be
     * statically set.
     *
     * So e.g. when a message is addressed to the gateway via
     * /!HWaddr/devices/sensor the Gateway could store that the sensor is
     * reachable via itself (serviceId) and on a channel (transport address)
     * that is connected to the actual end fix the destination.
     *
     * @param endId
     *            The actual receiving serviceId.
     * @param forwardDestId
     *            The serviceId of the entity to reach the end via.
     * @param forwardDestAddr
     *            The transport address on which the forwarding entity can be
     *            reached to use to send the message.
     */
    void addForwardDestinationMapping(String endId, String forwardDestId, TransportAddress forwardDestAddr);

    /**
     * Get the serviceId of an entity to forward messages to the serviceId via..
     *
     * @param forwardId
     *            The service the messages is to be forwarded to.
     * @return The forwardDestId the forwardId should be reachable through.
     */
    String getForwardDestinationId(String forwardId);

    /**
     * Get the transport address to send messages to a certain serviceId through.
     *
     * @param forwardId
     *            The service the messages is to be forwarded to.
     * @return The TransportAddress to reach the serviceId (or another
     *         forwarding destination).
     */
    TransportAddress getForwardDestinationAddress(String forwardId);
}
