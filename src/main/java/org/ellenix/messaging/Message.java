package org.ellenix.messaging;

import java.util.Map;
import java.util.UUID;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract super class of all ELLENIX Messages
 * 
 */
public abstract class Message implements Cloneable {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(Message.class);

    /**
     * Default Constructor: Used by <code>MessageHandler.deserialize()</code>.
     */
    public Message() {
        // this constructor is needed to instantiate messages upon message
        // deserialization
    }

    /**
     * Constructor
     * 
     * @param src
     *            The sources TransportAddress
     * @param dst
     *            The destinations TransportAddress
     */
    public Message(TransportAddress src, TransportAddress dst) {
        source = src;
        destination = dst;
    }

    /**
     * Every message gets a fresh random id. createResponseMessage copies it into the response, and
     * SynchronizedResponseHandler matches responses to waiting requests by this id.
     */
    private UUID id = UUID.randomUUID();
    private String destinationId;
    private String sourceId;
    private boolean isResponse = false;
    private boolean isError = false;
    private String errorMessage;
    private byte errorCodeMajor;
    private byte errorCodeMinor;
    private TransportAddress source;
    private TransportAddress destination;
    private Long expirationTime;
    /**
     * Static, so one value is shared by every message in the process. It stays null until
     * setLocalAgentId is called, and createResponseMessage uses it as the source id of every
     * response.
     */
    private static String myId;
    private String groupId;
    private String accessId;

    /**
     * Getter for Message ID.
     * 
     * @return The UUID identifying this Message.
     */
    public final UUID getId() {
        return id;
    }

    /**
     * Setter for Message ID.
     * 
     * @param uuid
     *            uuid The new UUID for this message, NOT set if uuid is not a
     *            valid UUID
     */
    public final void setId(String uuid) {
        // An unparsable string leaves the current id unchanged and is only logged at debug level,
        // so callers get no signal that the id was not changed.
        try {
            this.id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            LOGGER.debug(
                    "ID couldn't be changed because {} doesn't conform to UUIDs: {}",
                    uuid, e.getMessage(), e);
        }
    }

    /**
     * Setter for destination agent id.
     * 
     * @param newId
     *            The agent's new id for this destination address
     */
    public final void setDestinationId(String newId) {
        this.destinationId = newId;
    }

    /**
     * Getter for destination agent id.
     * 
     * @return The destination's agent id
     */
    public final String getDestinationId() {
        return destinationId;
    }

    /**
     * Getter for source agent id
     * 
     * @return The source's agent id
     */
    public final String getSourceId() {
        return sourceId;
    }

    /**
     * Setter for source agent id
     * 
     * @param newId
     *            The source's new agent id
     */
    public final void setSourceId(String newId) {
        this.sourceId = newId;
    }

    /**
     * Sets the isResponse flag, which indicates whether this Message is a
     * Response Message.
     * 
     * @param response
     *            The value of the isResponse flag.
     */
    public final void setResponse(boolean response) {
        isResponse = response;
    }

    /**
     * Tells whether this Message is a Response Message.
     * 
     * @return The value of the isResponse flag.
     */
    public final boolean isResponse() {
        return isResponse;
    }

    /**
     * Set whether this Message is an Error Message.
     * 
     * @param error
     *            Whether the Message is an Error Message.
     */
    public final void setError(boolean error) {
        isError = error;
    }

    /**
     * Tell whether this Message is an Error Message.
     * 
     * @return True if this Message is an Error Message, else False.
     */
    public final boolean isError() {
        return isError;
    }

    /**
     * Get the Error Description text. This is usually used by the
     * <code>MessageHandler</code>'s <code>createErrorResponseMessage()</code>
     * method.
     * 
     * @return The Error Description text.
     * 
     */
    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set the Error Description text. This is usually used by the
     * <code>MessageHandler</code>'s <code>createErrorResponseMessage()</code>
     * method.
     * 
     * @param message
     *            The Error Description text.
     */
    public final void setErrorMessage(String message) {
        errorMessage = message;
    }

    /**
     * Sets the Error Code Major. This is usually used by the
     * <code>MessageHandler</code>'s <code>createErrorResponseMessage()</code>
     * method.
     * 
     * @param b
     *            The Error Code Major as a byte value.
     */
    public final void setErrorCodeMajor(byte b) {
        errorCodeMajor = b;
    }

    /***
     * Gets the Error Code Major. This is usually used by the
     * <code>MessageHandler</code>.
     * 
     * @return The Error Code Major.
     */
    public final byte getErrorCodeMajor() {
        return errorCodeMajor;
    }

    /**
     * Sets the Error Code Minor. This is usually used by the
     * <code>MessageHandler</code>'s <code>createErrorResponseMessage()</code>
     * method.
     * 
     * @param b
     *            The Error Code Minor.
     */
    public final void setErrorCodeMinor(byte b) {
        errorCodeMinor = b;
    }

    /**
     * Gets the Error Code Minor. This is usually used by the
     * <code>MessageHandler</code>.
     * 
     * @return The Error Code Minor.
     */
    public final byte getErrorCodeMinor() {
        return errorCodeMinor;
    }

    /**
     * Returns the <code>TransportAddress</code> of the source of this message
     */
    public final TransportAddress getSourceAddress() {
        return source;
    }

    /**
     * Sets the <code>TransportAddress</code> of the source of this message
     */
    public final void setSourceAddress(TransportAddress source) {
        this.source = source;
    }

    /**
     * Returns the <code>TransportAddress</code> of the destination of this
     * message
     */
    public final TransportAddress getDestinationAddress() {
        return destination;
    }

    public final void setDestinationAddress(TransportAddress destination) {
        this.destination = destination;
    }

    /**
     * Set the message expiration time stamp
     * 
     * @param t
     *            The message expiration timestamp to be set (or null if none is
     *            intended)
     */
    public final void setExpirationTime(Long t) {
        expirationTime = t;
    }

    /**
     * Returns the expiration time.
     * 
     * @return The UNIX Timestamp at which the Message is regarded expired (in
     *         milliseconds). -1 is returned if no expiration date was set.
     */
    public final Long getExpirationTime() {
        // A null field means no expiration was set and is reported as -1, so callers never see
        // null.
        if (expirationTime == null) {
            return -1L;
        } else {
            return expirationTime;
        }

    }

    /**
     * Checks whether the Message is expired.
     * 
     * @return True if the Message is expired; false if no expiration date
     *         was set.
     */
    public final boolean isExpired() {
        // Compared against the wall clock in milliseconds since the epoch, so expiration values
        // must use the same unit. For example, 5000 means a moment shortly after the epoch, which
        // counts as expired.
        return getExpirationTime() != -1 && getExpirationTime() < System.currentTimeMillis();

    }

    public final void setGroupId(String gid) {
        this.groupId = gid;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final void setAccessId(String aid) {
        this.accessId = aid;
    }

    public final String getAccessId() {
        return accessId;
    }

    /**
     * Returns a byte array representation of this message
     */
    public final byte[] getSerialized() {
        return MessageHandler.serializeToByteArray(this);
    }

    /**
     * Subclasses render their own fields here and read them back in
     * finishDeserializationFromHashMap. Both methods must use the same keys; MockMessage, for
     * example, uses "tpl" for its payload.
     */
    public abstract String getTypeSpecificContentAsXML();

    public abstract void finishDeserializationFromHashMap(
            Map<String, String> data);

    @Override
    public String toString() {
        // Shows only the type, the destination id and the destination address. Message ids and
        // sources do not appear.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.getClass().getSimpleName());
        sb.append(" to ");
        sb.append(getDestinationId());
        sb.append(" @ " + getDestinationAddress());
        sb.append("]");

        return sb.toString();
    }

    @Override
    public Object clone() {
        try {
            // Message implements Cloneable, so super.clone() does not throw here and the null
            // branch is not reached. The copy is shallow: addresses and other referenced objects
            // are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public static void setLocalAgentId(final String id) {
        Message.myId = id;
    }

    /**
     * The concrete subclass needs an accessible no-argument constructor, because newInstance is
     * used. Only the id is carried over. Addresses, payload and error fields stay at the new
     * instance's defaults. Both reflection exceptions are logged and then rethrown.
     */
    public final Message createResponseMessage() throws InstantiationException,
            IllegalAccessException {

        Message response;
        try {
            response = getClass().newInstance();
            // The id goes through a string round trip, and a UUID's own string form always parses,
            // so setId cannot silently keep the new instance's random id.
            response.setId(this.getId().toString());
        } catch (InstantiationException e) {
            LOGGER.warn("Error while creating response: {}", e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            LOGGER.warn("Error while creating response: {}", e.getMessage());
            throw e;
        }

        response.setResponse(true);
        // The response's source is the static local agent id, and its destination id is the
        // request's source id, so the reply goes back to whoever asked.
        response.setSourceId(myId);
        response.setDestinationId(this.getSourceId());

        return response;
    }

}
