/*
 * Answers a SearchNodeType request with the list of addresses under the given address whose nodes
 * have the requested type and are accessible to the searcher, as returned by the knowledge object
 * register. The register is fetched from the KnowledgeHandler singleton on each run rather than
 * injected. setTask must store the message before run uses it.
 */
package org.ellenix.worker.getset;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker to process SearchNodeType Message
 */
public class SearchNodeTypeWorker implements Worker
{

    /**
     * Assigned in setTask; run reads its address, node type and ids.
     */
    private SearchNodeType msg; // Message to process
    private final IWorkerDispatcher parent; // Dispatcher to send response to
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchNodeTypeWorker.class);

    /**
     * Constructor for a SearchNodeTypeWorker.
     * 
     * @param dispatcher
     *            Dispatcher to send the response to.
     */
    public SearchNodeTypeWorker(IWorkerDispatcher dispatcher)
    {
        parent = dispatcher;
    }

    @Override
    public final void run()
    {
        // Looked up on every run rather than held in a field, so the worker uses whichever
        // register the handler holds at that moment.
        IKnowledgeObjectRegister kor = KnowledgeHandler.getInstance().getKor();

        SearchNodeType response;
        try {
            response = (SearchNodeType) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }
        String address = msg.getAddress();
        String type = msg.getNodeType();

        //Set user id
        String id = msg.getSourceId();
        // Only null is tested here, so an empty searcher id still replaces the source id as the
        // identity used for the lookup.
        if (msg.getSearcherId() != null) {
            id = msg.getSearcherId();
        }

        List<String> result = kor.getAccessibleAddressesOfType(address, id, type);

        response.setNodes(result);

        // The addresses are joined with semicolons only for this debug line; the response carries
        // the list itself.
        LOGGER.debug("Search for nodes of type {} yielded {}", msg.getNodeType(), StringUtils.join(result, ";"));
        
        parent.send(response);
    }

    @Override
    public final void setTask(Message task)
    {
        if (task instanceof SearchNodeType) {
            msg = (SearchNodeType) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
