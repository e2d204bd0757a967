/*
 * Pairs outgoing requests with their responses and passes incoming knowledge messages on to local
 * listeners. A caller registers a message id with addMessageId and blocks on the returned
 * semaphore. receiveData stores a matching response and releases the semaphore, and the caller
 * then collects the response with getResponse. KnowledgeChangeNotification addresses go through
 * Observable to the inner NotificationHandlerQueue, whose thread drains them about every 100 ms
 * and submits one NotificationHandler per matching subscriber to a pool. SetKnowledge and
 * GetKnowledge requests whose address matches a registered virtual node handler run on a new
 * thread with the Connector given to setConnectorRef.
 */
package org.ellenix.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.ellenix.connector.Connector;
import org.ellenix.connector.ISubscriber;
import org.ellenix.connector.IVirtualNodeHandler;
import org.ellenix.connector.NotificationHandler;
import org.ellenix.connector.VirtualNodeRequestHandler;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.IMessageReceiver;
import org.ellenix.transport.IRawReceiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Class that enables Synchronized Responses.
 * 
 * 
 */
public class SynchronizedResponseHandler extends Observable implements
        IMessageReceiver, IRawReceiver {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SynchronizedResponseHandler.class);

    /**
     * Pending waits keyed by message id; together with responses, guarded by this object's
     * monitor.
     */
    private final Map<UUID, Semaphore> semaphores = new HashMap<UUID, Semaphore>();
    /**
     * Responses that arrived for a pending id and wait to be collected; an entry stays until
     * getResponse removes it.
     */
    private final Map<UUID, Message> responses = new HashMap<UUID, Message>();
    /**
     * Subscribers per well-formed node address; a subscription on an address also covers every
     * address that starts with it.
     */
    private final Map<String, List<ISubscriber>> subscriptions = new HashMap<String, List<ISubscriber>>();
    /**
     * Virtual node handlers keyed by address, including the derived "value" and "*" keys added by
     * registerVirtualNodeHandler.
     */
    private final Map<String, IVirtualNodeHandler> pipes = new HashMap<String, IVirtualNodeHandler>();

    /**
     * Passed to every VirtualNodeRequestHandler; null until setConnectorRef is called.
     */
    private Connector parent;

    private final NotificationHandlerQueue notificationHandlerQueue = new NotificationHandlerQueue();
    private final Thread notificationThread = new Thread(notificationHandlerQueue);

    /**
     * Constructor for the SynchronizedResponseHandler Object.
     */
    public SynchronizedResponseHandler() {
        // Daemon, so the polling loop never keeps the JVM alive on its own.
        notificationThread.setDaemon(true);
        notificationThread.start();

        // Without this registration, notifyObservers in receiveData would reach no one and
        // knowledge change notifications would be dropped.
        addObserver(notificationHandlerQueue);
    }

    /**
     * Wrapper method that creates a Semaphore and associates it with a given
     * messageId.
     * 
     * @param messageId
     *            The UUID of the message to be matched against.
     * @return The Semaphore associated with the messageID, or null if the
     *         messageId was already registered.
     */
    public final synchronized Semaphore addMessageId(final UUID messageId) {
        // Returns null for an id that is already waiting, so the caller can tell it got no
        // semaphore of its own. The semaphore starts with zero permits, so acquire blocks until
        // receiveData releases it for the response with this id.
        Semaphore semaphore = null;
        if (!semaphores.containsKey(messageId)) {
            semaphore = new Semaphore(0);
            semaphores.put(messageId, semaphore);
        }
        return semaphore;
    }

    /**
     * Removes a MessageId from the SemaphoreMap.
     * 
     * @param messageId
     *            The messageId to be removed.
     */
    public final synchronized void removeMessageId(final UUID messageId) {
        // Once the id is removed, a response that later arrives with it fails the check in
        // receiveData and is not stored.
        if (semaphores.containsKey(messageId)) {
            semaphores.remove(messageId);
        }
    }

    /**
     * Checks if the Map contains a given MessageId.
     * 
     * @param messageId
     *            The messageId to be checked.
     * @return True if the messageId is in the SemaphoreMap.
     */
    public final synchronized boolean containsMessageId(final UUID messageId) {
        return semaphores.containsKey(messageId);
    }

    /**
     * Gets a Message based on its ID from the internal HashMap and removes it
     * there.
     * 
     * @param messageId
     *            The messages ID.
     * @return The Message.
     */
    public final synchronized Message getResponse(final UUID messageId) {
        // Removing the entry means each response is handed out once; a second call, or a call
        // before the response arrived, returns null.
        return responses.remove(messageId);
    }

    @Override
    public final void receiveData(Object sourceId, Message msg) {
        if (msg == null) {
            LOGGER.trace("The response handler received a null message");
            return;
        }
        LOGGER.trace("Received a {} message; isresponse: {}", msg.getClass()
                .getSimpleName(), msg.isResponse());

        synchronized (this) {
            // Both conditions are needed, so a non-response message that reuses a pending id does
            // not wake the waiter. The response is stored before the release so the woken caller
            // finds it in getResponse. Removing the semaphore means a second response with the
            // same id is not stored again.
            if (semaphores.containsKey(msg.getId()) && msg.isResponse()) {
                LOGGER.trace("The message was a returned response.");
                responses.put(msg.getId(), msg);

                Semaphore semaphore = semaphores.remove(msg.getId());

                if (semaphore != null) {
                    semaphore.release();
                }
            }
        }

        // Runs after the monitor is left. setChanged is required because Observable skips
        // notifyObservers otherwise; the addresses end up in the notification queue.
        if (msg instanceof KnowledgeChangeNotification) {
            setChanged();
            notifyObservers(((KnowledgeChangeNotification) msg).getAddresses());
        } else {
            LOGGER.trace("Checking if incoming message virtual request...");
            // Stays empty for every type other than SetKnowledge and GetKnowledge, so both checks
            // below skip those messages.
            String address = "";
            if (msg instanceof SetKnowledge) {
                LOGGER.trace("Received SetKnowledge request");
                SetKnowledge task = (SetKnowledge) msg;
                address = task.getAddress();
            } else if (msg instanceof GetKnowledge) {
                LOGGER.trace("Received GetKnowledge request");
                GetKnowledge task = (GetKnowledge) msg;
                address = task.getAddress();
            }

            // The prefix match runs only when there is no exact mapping. Example: after
            // registering "/x", a request for "/x/y/z" has no key of its own but starts with "/x",
            // so it goes to that handler. The first matching key in HashMap iteration order wins,
            // and the return skips the exact-match block.
            if ((!this.pipes.containsKey(address)) && (address != null)
                    && (!address.isEmpty())) {

                /**
                 * check if this request is for a sub-address of a mapped
                 * address
                 */
                for (String mappedAddress : this.pipes.keySet()) {
                    if (address.startsWith(mappedAddress)) {
                        LOGGER.debug(
                                "Request for extended address {} is handled by {}",
                                address, mappedAddress);

                        IVirtualNodeHandler handler = this.pipes.get(mappedAddress);
                        VirtualNodeRequestHandler requestHandler = new VirtualNodeRequestHandler(
                                handler, msg, this.parent);
                        // Each request runs on its own non-daemon thread, so the receiving thread
                        // is not held up by the handler.
                        Thread t = new Thread(requestHandler);
                        t.setName("Virtual Node Request Handler");
                        t.setDaemon(false);
                        t.start();
                        return;
                    }
                }
            }

            // The exact key covers the base address as well as its derived "value" and "*" keys.
            if ((address != null) && (!address.isEmpty())
                    && this.pipes.containsKey(address)) {
                LOGGER.debug(
                        "Received (virtual) get/set request for address {}",
                        address);

                IVirtualNodeHandler handler = this.pipes.get(address);
                VirtualNodeRequestHandler requestHandler = new VirtualNodeRequestHandler(
                        handler, msg, this.parent);
                Thread t = new Thread(requestHandler);
                t.setName("Virtual Node Request Handler");
                t.setDaemon(false);
                t.start();
            }
        }
    }

    /**
     * Collects every subscriber whose subscribed address is a prefix of notificationAddress, each
     * one only once. Example: a subscriber on both "/a" and "/a/b" is returned once for "/a/b/c".
     * It is called while the queue lock is held and takes this object's monitor.
     */
    private synchronized List<ISubscriber> getSubscribers(final String notificationAddress) {
        List<ISubscriber> result = new ArrayList<ISubscriber>();

        Set<String> addresses = subscriptions.keySet();
        for (String address : addresses) {
            // indexOf(...) == 0 means notificationAddress starts with address.
            if (notificationAddress.indexOf(address) == 0) {

                for (ISubscriber sub : subscriptions.get(address)) {
                    if (!result.contains(sub)) {
                        result.add(sub);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds a new subscriptions to an node address.
     * 
     * @param address
     *            The node address to be subscribed to.
     * @param subscriber
     *            The new subscriber.
     */
    public final synchronized void addSubscription(final String address,
            final ISubscriber subscriber) {
        // Keys are normalized here so that later prefix lookups compare like with like.
        String wellFormedAddress = NodeTree.makeWellFormedAddress(address);

        // A repeated address-subscriber pair is ignored, so a subscriber is never listed twice
        // under one key.
        if (subscriptions.containsKey(wellFormedAddress)
                && subscriptions.get(wellFormedAddress).contains(subscriber)) {
            LOGGER.info("There already is a subscription for this address-subscriber pair");
            return;
        }

        if (!subscriptions.containsKey(wellFormedAddress)) {
            List<ISubscriber> newList = new ArrayList<ISubscriber>();
            newList.add(subscriber);
            subscriptions.put(wellFormedAddress, newList);
            LOGGER.trace("Added new subscriber mapping for address: {}",
                    wellFormedAddress);
        } else {
            List<ISubscriber> subs = subscriptions.get(wellFormedAddress);
            subs.add(subscriber);
            subscriptions.put(wellFormedAddress, subs);
            LOGGER.trace("Added subscriber to address: {}", wellFormedAddress);
        }
    }

    /**
     * Removes a subscription.
     * 
     * @param address
     *            The address from which the subscription should be removed.
     * @param subscriber
     *            The subscriber to be removed from the subscribtions.
     */
    public final synchronized void removeSubscription(String address,
            ISubscriber subscriber) {
        // The address is looked up as given, without makeWellFormedAddress, so it must equal the
        // stored key. When the subscriber is the only one left, the whole key is removed rather
        // than kept with an empty list.
        if (subscriptions.containsKey(address)
                && subscriptions.get(address).contains(subscriber)) {
            List<ISubscriber> subs = subscriptions.get(address);
            if (subs.size() == 1) {
                subscriptions.remove(address);
                LOGGER.trace("Removed last subscriber for address: {}", address);
            } else {
                subs.remove(subscriber);
                LOGGER.trace("Removed subscriber for address: {}", address);
            }
        } else {
            LOGGER.debug("Cannot remove subscription, no such mapping exists.");
        }

    }

    /**
     * Register a handler for get and set calls for virtual nodes.
     * 
     * @param address
     *            The address to register this pipe for.
     * @param endpoint
     *            A Virtual Knowledge Endpoint to which requests will be pushed.
     * @return True if pipe was added successfully, false if there was already a
     *         mapping
     */
    public final boolean registerVirtualNodeHandler(String address,
            IVirtualNodeHandler endpoint) {
        String mappedAddress = address;

        if (this.pipes.containsKey(mappedAddress)) {
            return false;
        }

        this.pipes.put(address, endpoint);

        LOGGER.trace("Adding mapping for address {} to virtual node handler.",
                address);

        // HashMap accepts a null key, so a null address gets only the single null mapping.
        if (mappedAddress != null) {
            if (!mappedAddress.endsWith("/")) {
                mappedAddress = mappedAddress + "/";
            }
            pipes.put(mappedAddress + "value", endpoint);

            LOGGER.trace(
                    "Adding mapping for address {} to virtual node handler.",
                    mappedAddress + "value");

            pipes.put(mappedAddress + "*", endpoint);

            LOGGER.trace(
                    "Adding mapping for address {} to virtual node handler.",
                    mappedAddress + "*");

        }

        LOGGER.trace("Added new pipe endpoint.");
        return true;
    }

    /**
     * Removes a Virtual Knowledge Pipe Endpoint.
     * 
     * @param address
     *            The address of the pipe which schould be removed.
     */
    public final void removeVirtualNodeHandler(String address) {
        // Derives the same two child keys as registerVirtualNodeHandler, so all three entries are
        // removed together.
        if (this.pipes.containsKey(address)) {
            pipes.remove(address);
            // also the value and wildcard mappings that registerVirtualNodeHandler added
            final String mappedAddress = address.endsWith("/") ? address : address + "/";
            pipes.remove(mappedAddress + "value");
            pipes.remove(mappedAddress + "*");
        }
    }

    @Override
    public final void receiveData(Object sourceId, byte[] payload) {
        // Delegates to the Message overload, whose null check drops a null result.
        Message msg = MessageHandler.deserializeFromByteArray(payload);
        receiveData(sourceId, msg);
    }

    /**
     * @param parent
     *            The parent Connector object that has initiated this Object.
     */
    public void setConnectorRef(final Connector parent) {
        this.parent = parent;
    }

    /**
     * Shutdown the notifications queue.
     */
    public void shutdown() {
        // Only stops notification delivery; pending response waits are left as they are.
        notificationHandlerQueue.shutdown();
    }

    /**
     * Batches changed addresses and delivers them to subscribers. update fills the queue from the
     * receiving thread, and run drains it on notificationThread about every 100 ms. Both sides
     * hold the notificationQueue lock.
     */
    private class NotificationHandlerQueue implements Observer, Runnable {
        private final ExecutorService notificationHandlerThreadPool;
        private final Set<String> notificationQueue;

        private volatile boolean shutdown = false;

        public NotificationHandlerQueue() {
            // One worker per available processor runs the NotificationHandler tasks, so a slow
            // subscriber does not stall the loop.
            notificationHandlerThreadPool = Executors
                    .newFixedThreadPool(Runtime.getRuntime()
                            .availableProcessors());
            // LinkedHashSet keeps arrival order and collapses repeats: an address reported twice
            // within one 100 ms interval is delivered once.
            notificationQueue = new LinkedHashSet<String>();
        }

        @Override
        public final void update(Observable o, Object arg) {
            // Anything other than a List is ignored, and so is any non-String element in it.
            if (arg instanceof List<?>) {
                List<?> addresses = (List<?>) arg;
                synchronized (notificationQueue) {
                    for (Object address : addresses) {
                        if (address instanceof String) {
                            notificationQueue.add((String) address);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            while (!shutdown) {
                synchronized (notificationQueue) {
                    Iterator<String> it = notificationQueue.iterator();
                    while (it.hasNext()) {
                        String address = it.next();
                        LOGGER.debug("notification for: {}", address);
                        List<ISubscriber> subscribers = getSubscribers(address);

                        for (ISubscriber sub : subscribers) {
                            LOGGER.trace(
                                    "Subscriber will be notified for changes on {}",
                                    address);

                            notificationHandlerThreadPool
                                    .submit(new NotificationHandler(sub,
                                            address));
                        }
                    }

                    // The queue is cleared while the lock is still held, so an update that arrives
                    // during the pass blocks until the clear is done and its addresses go into the
                    // next pass.
                    notificationQueue.clear();
                }

                try {
                    // Polling interval; notifications are delayed by up to about 100 ms.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void shutdown() {
            // The loop ends after its current sleep; shutdownNow stops the pool from taking new
            // tasks and interrupts running ones.
            shutdown = true;
            notificationHandlerThreadPool.shutdownNow();
        }
    }
}
