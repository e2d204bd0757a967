/*
 * Handles one StoreNewModel request: setTask must supply the message before run(), which stores
 * the model XML under its id in the ModelRepository singleton and then sends the prepared response
 * through the dispatcher.
 */
package org.ellenix.worker.getset;

import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.StoreNewModel;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a model in the model repository.
 */
public class StoreNewModelWorker implements Worker {

    private StoreNewModel msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(StoreNewModelWorker.class);
    private final IWorkerDispatcher parent;

    /**
     * Create a new StoreNewModelWorker.
     * 
     * @param dispatcher
     *            The IWorkerDispatcher used for reply dispatching.
     */
    public StoreNewModelWorker(IWorkerDispatcher dispatcher) {
        parent = dispatcher;
    }

    @Override
    public final void run() {
        // A response that reaches this worker is neither stored nor answered.
        if (msg.isResponse()) {
            return;
        }
        StoreNewModel response;
        try {
            // The response is built before storing, so if it cannot be built the model is not
            // stored either.
            response = (StoreNewModel) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }
        ModelRepository.getInstance().storeModel(msg.getModelId(), msg.getModelXml());
        LOGGER.debug("Stored model {}", msg.getModelId());

        parent.send(response);
    }

    @Override
    public final void setTask(Message task) {
        if (task instanceof StoreNewModel) {
            msg = (StoreNewModel) task;
        } else {
            // A message of any other type is rejected here, before run() could use it.
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }
}
