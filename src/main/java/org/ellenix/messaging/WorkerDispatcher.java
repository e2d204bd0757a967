/*
 * Sends messages outward through its observers and takes in received messages on a queue drained
 * by run. run must be executed on a thread of the caller's choosing. Each dequeued message is
 * first offered to the response handler; in agent mode it then starts a worker on the pool.
 * sendSynchronized registers the message id before sending and waits on a pool thread for the
 * response handler's semaphore. shutdown stops the loop and the pool.
 */
package org.ellenix.messaging;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.types.Ping;
import org.ellenix.statistic.IStatisticListener;
import org.ellenix.statistic.MeasurementHandler;
import org.ellenix.worker.Worker;
import org.ellenix.worker.WorkerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands outgoing messages to its observers (message handlers) and processes incoming ones on its
 * own thread: records the last one, passes it to the {@link SynchronizedResponseHandler} and, in
 * agent mode, runs the matching worker from the {@link WorkerFactory} on a thread pool.
 */
public class WorkerDispatcher extends Observable implements IWorkerDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerDispatcher.class);

    /**
     * Shared by sendSynchronized, which registers ids and waits, and by dispatch, which delivers
     * every received message.
     */
    private final SynchronizedResponseHandler responseHandler = new SynchronizedResponseHandler();
    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    /** Incoming messages with the observable that delivered them. */
    private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
    /**
     * The single pool runs both the response waiters and the workers; daemon threads do not keep
     * the JVM alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Null means client mode, in which dispatch stops after the response handler.
     */
    private final AgentHandler ah;
    private final IKnowledgeObjectRegister kor;
    /**
     * Cleared by shutdown; run checks it at least every 100 ms.
     */
    private volatile boolean running = true;
    private volatile Message lastReceivedMessage;
    /**
     * In milliseconds. It is read once per sendSynchronized call, so a change affects only later
     * calls.
     */
    private volatile int syncMessageTimeout = 5000;
    private volatile String localId;

    /** Client and test mode: incoming messages only reach the response handler. */
    public WorkerDispatcher() {
        this(null, null);
    }

    /** Agent mode: incoming messages also run their worker. */
    public WorkerDispatcher(final AgentHandler ah, final IKnowledgeObjectRegister kor) {
        this.ah = ah;
        this.kor = kor;
    }

    @Override
    public void send(final Message msg) {
        if (msg.getSourceId() == null) {
            // Only a missing source id is filled, and it stays null if setLocalId was never
            // called.
            msg.setSourceId(localId);
        }
        for (final Observer o : observers) {
            o.update(this, msg);
        }
    }

    /**
     * The future yields the response, or null when none arrives within the sync timeout; null
     * instead of a future if the message id is already waiting.
     */
    @Override
    public Future<Message> sendSynchronized(final Message msg) {
        // Registering before send (below) keeps a quick response from arriving for an id nobody is
        // waiting on.
        final Semaphore semaphore = responseHandler.addMessageId(msg.getId());
        if (semaphore == null) {
            return null;
        }
        final int timeout = syncMessageTimeout;
        final Future<Message> future = pool.submit(() -> {
            // Waits on a pool thread so the caller gets the future at once; a timeout removes the
            // id and yields null.
            if (semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                return responseHandler.getResponse(msg.getId());
            }
            responseHandler.removeMessageId(msg.getId());
            return null;
        });
        send(msg);
        // Ping round trips go to the alive statistics and all other messages to the knowledge
        // statistics; a missing listener is skipped.
        final IStatisticListener listener = msg instanceof Ping ? MeasurementHandler.getAlivePingStatListener()
                : MeasurementHandler.getKnowledgeStatListener();
        if (listener != null) {
            listener.callback(future);
        }
        return future;
    }

    @Override
    public void shutdown() {
        // The flag ends run after its current poll, and shutdownNow interrupts waiting futures and
        // running workers.
        running = false;
        pool.shutdownNow();
        responseHandler.shutdown();
    }

    @Override
    public void addNewObserver(final Observer o) {
        observers.add(o);
    }

    @Override
    public void setLocalId(final String localAgentId) {
        localId = localAgentId;
    }

    /** An incoming message, queued for {@link #run()}. */
    @Override
    public void update(final Observable o, final Object arg) {
        if (arg instanceof Message) {
            // Set on the delivering thread before queuing, so it can be ahead of what run has
            // dispatched.
            lastReceivedMessage = (Message) arg;
            // The source is kept so that dispatch can give a message handler to the worker.
            queue.add(new Object[] {o, arg});
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The timed poll lets the loop notice the running flag without a message arriving.
                final Object[] item = queue.poll(100, TimeUnit.MILLISECONDS);
                if (item != null) {
                    dispatch(item[0], (Message) item[1]);
                }
            } catch (final InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            } catch (final RuntimeException e) {
                // A failure on one message is logged and the loop goes on with the next.
                LOGGER.warn("Error while dispatching a message: {}", e.toString());
            }
        }
    }

    private void dispatch(final Object source, final Message msg) {
        // The response handler sees every message first, in both modes.
        responseHandler.receiveData(source, msg);
        if (ah == null) {
            return;
        }
        // The worker is chosen by message class; a source that is not a message handler is passed
        // as null. A null worker means this message type has no worker.
        final Worker worker = WorkerFactory.newWorker(msg.getClass(), this,
                source instanceof IMessageHandler ? (IMessageHandler) source : null, ah, kor);
        if (worker != null) {
            worker.setTask(msg);
            // Workers run on the pool, so a slow worker does not hold up the dispatch loop.
            pool.execute(worker);
        }
    }

    public SynchronizedResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void setSyncMessageTimeout(final int timeout) {
        syncMessageTimeout = timeout;
    }

    public Message getLastReceivedMessage() {
        return lastReceivedMessage;
    }
}
