/*
 * Serves a model lookup. run takes the GetModel request set by setTask, fetches the model text for
 * its id from the ModelRepository instance and sends one response to the dispatcher. A missing
 * model yields an error response with codes from VslExceptionFactory rather than an exception.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetModel;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get a model for a given model ID from the modelRepository.
 * 
 * 
 */
public class GetModelWorker implements Worker {

    private GetModel msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(GetModelWorker.class);
    private final IWorkerDispatcher parent;

    /**
     * Create a new GetModelWorker.
     * 
     * @param dispatcher
     *            The IWorkerDispatcher used for reply dispatching.
     */
    public GetModelWorker(IWorkerDispatcher dispatcher) {
        parent = dispatcher;
    }

    @Override
    public final void run() {
        // Responses are dropped here with no reply, so a GetModel answer routed back to this
        // worker is not answered again.
        if (msg.isResponse()) {
            return;
        }
        GetModel response;
        try {
            response = (GetModel) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }
        ModelRepository mr = ModelRepository.getInstance();
        // Initialised so that when the lookup throws, setModelXml below still receives a defined
        // value next to the error fields.
        String modelXML = "";
        try {
            modelXML = mr.getModel(msg.getModelId());
            LOGGER.trace("Retrieved model {} : {}", msg.getModelId(), modelXML);
        } catch (ModelNotFoundException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(ModelNotFoundException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(ModelNotFoundException.class));
            response.setErrorMessage("The requested model "
                    + msg.getModelId() + " was not found in the model repository.");
        }
        // Logged and set on both paths, so an error response also carries a model value.
        LOGGER.debug("Retrieved model ID {} : {}", msg.getModelId(), modelXML);
        response.setModelXml(modelXML);

        parent.send(response);
    }

    @Override
    public final void setTask(Message task) {
        // Any other message type throws IllegalArgumentException and leaves msg unchanged.
        if (task instanceof GetModel) {
            msg = (GetModel) task;

        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }

}
