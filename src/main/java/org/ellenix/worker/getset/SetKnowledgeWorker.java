/*
 * Handles a SetKnowledge request along one of three paths, all starting from the sub-address that
 * getAvailableSubAddress returns for the requested address. If that node is typed as a virtual
 * node, the request itself is readdressed to the client or agent registered for the node's
 * serviceId and forwarded, and no response is sent from here. If the address goes into a list,
 * either by a numeric position or through the deleteNodeAt and addNodeAt operation nodes, the
 * element is set, removed or created, and the list's elements and size nodes are rewritten.
 * Otherwise the XML-escaped value is written directly at the address. Register exceptions become
 * error responses through setError.
 */
package org.ellenix.worker.getset;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VirtualNodeException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker to process SetKnowledge Message. Processes virtual nodes
 *
 */
public class SetKnowledgeWorker implements Worker
{

    /**
     * Assigned by setTask. handleRequest reads it and, for virtual nodes, changes its addressing
     * and forwards it.
     */
    private SetKnowledge msg; // Message to process
    private static final Logger LOGGER = LoggerFactory.getLogger(SetKnowledgeWorker.class);
    private final IWorkerDispatcher parent; // Dispatcher to send response to
    private final AgentRegister ar; // Register of agents
    private final ClientRegister cr; // Register of services

    private final IKnowledgeObjectRegister kor; // KOR for processing set request

    /**
     * Constructor for a SetKnowledgeWorker.
     *
     * @param dispatcher
     *            Dispatcher to send the response to. Normally, this is the WorkerDispatcher.
     * @param register
     *            Register to manage agents
     * @param cRegister
     *            Register to manage services/clients
     * @param myKor
     *            Knowledge object register to process set request
     */
    public SetKnowledgeWorker(IWorkerDispatcher dispatcher, AgentRegister register, ClientRegister cRegister,IKnowledgeObjectRegister myKor)
    {
        parent = dispatcher;
        ar = register;
        cr = cRegister;
        kor = myKor;

    }

    @Override
    public final void run()
    {
        handleRequest();
    }

    /**
     * Fills the error flag, the major and minor codes from the exception class, and the text, then
     * sends the response immediately. Every caller returns right after, since the final send in
     * handleRequest would otherwise deliver the same response a second time.
     */
    private void setError(final SetKnowledge response, final Class<?> clazz, final String errorText)
    {
        response.setError(true);
        response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(clazz));
        response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(clazz));
        response.setErrorMessage(errorText);
        LOGGER.debug("Sending error {}: {} back to {}.", clazz.getCanonicalName(), response.getErrorCodeMajor() + "." + response.getErrorCodeMinor() + ": "
                + errorText, response.getDestinationId());
        parent.send(response);
    }

    private void handleRequest()
    {
        String address = msg.getAddress();

        SetKnowledge response;
        try {
            // Built before any checks so that even the missing-address error can be answered. If
            // creation fails, nothing is sent at all.
            response = (SetKnowledge) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        // An address of null or "" is answered with RequiredDataMissingException before any
        // register call is made.
        if (msg.getAddress() == null || msg.getAddress().equals("")) {
            setError(response, RequiredDataMissingException.class, "Requested address was null or empty.");
            return;
        }

        try {

            // The code below treats this as a prefix of address: when it is shorter, the segment
            // after it and the following slash is read as a list position.
            String amIVirtual = kor.getAvailableSubAddress(address);

            // If node is a virtual node
            if (kor.getTypes(amIVirtual, "system").contains("/system/virtualNode")) {
                // Fetch service id of the service that maps the virtual values
                String serviceId = kor.get(amIVirtual + "/serviceId/value", "system");
                // The virtual-node type and serviceId are read with the "system" identity, so
                // routing does not depend on the requester's own read rights.
                LOGGER.debug("Calling virtual node at {} ({}) with full address {}.", amIVirtual, serviceId, address);
                // A client registered locally is checked before an agent known through the agent
                // register.
                TransportAddress serviceTransportAddress;
                // Get transport address of service or agent that maps the virtual values
                if (cr.containsClient(serviceId)) {

                    // If service is local
                    serviceTransportAddress = cr.getTransportAddress(serviceId);
                } else if (ar.containsClient(serviceId)) { // Check if it is
                    // remote on another
                    // agent
                    serviceTransportAddress = ar.getTransportAddress(serviceId);

                } else {
                    // Without a transport mapping the request cannot be forwarded, so a
                    // VirtualNodeException error is answered instead.
                    setError(response, VirtualNodeException.class, "No transportmapping found.");
                    return;

                }
                // Change destination and source addresses of the message
                String destinationId = NodeTree.makeWellFormedAddress(serviceId);
                // Service ids that do not already start with this agent's own id are prefixed with
                // it. For example, serviceId "svc" on agent "ag" becomes the well-formed form of
                // "ag/svc".
                if (!destinationId.startsWith(NodeTree.makeWellFormedAddress(ar.getMyId()))) {
                    destinationId = NodeTree.makeWellFormedAddress(ar.getMyId() + "/" + serviceId);
                }
                msg.setDestinationId(destinationId);

                msg.setDestinationAddress(serviceTransportAddress);
                msg.setSourceAddress(ar.getTransportAddress(ar.getMyId()));

                LOGGER.debug("Forwarding virtual set-request from {} to {}", msg.getSourceId(), msg.getDestinationId());
                // The original message, not the prepared response, is sent onward, and the method
                // returns so the response is never sent for this request.
                parent.send(msg);
                return;
            }

            //Is there a list?
            boolean isList = false; //are we dealing with a list
            // the list and the node are read and changed as the user id if one is given, else as the client
            final String requesterId = (msg.getAccessId() != null && !msg.getAccessId().isEmpty())
                    ? msg.getAccessId() : msg.getSourceId();
            // Numeric-position path. With amIVirtual "/a/list" and address "/a/list/2/value",
            // remaining is "2/value", position is "2" and remaining becomes "/value". If /a/list
            // has type /system/list and elements "e1/e2/e3", the value is set at
            // "/a/list/elements/e2/value" as the requester.
            if(amIVirtual.length()<address.length()){
                try{
                    String remaining = address.substring(amIVirtual.length() + 1);
                    String position = remaining.contains("/")
                            ? remaining.substring(0, remaining.indexOf("/")) : remaining;
                    remaining = remaining.substring(position.length());

                    // A non-numeric segment throws a NumberFormatException, caught below, which
                    // leaves isList false so the operation path is tried next.
                    int requestedListPosition = Integer.parseInt(position); //this should throw an exception if its no list

                    //is it a list?
                    if(kor.getTypes(amIVirtual, requesterId).contains("/system/list")){
                        // Positions are 1-based, so 0 and negative values skip this path. Values
                        // above the element count are answered with NodeNotExistingException.
                        if (requestedListPosition > 0) { //we dont access for example x/listname/0
                            isList=true;

                            // The elements node holds the element ids as one slash-separated
                            // string in list order, read with the "system" identity.
                            String elementsString = kor.get(amIVirtual + "/elements/value", "system");
                            String[] listElementIds = elementsString.split("/"); //ids of list elements
                            if (requestedListPosition > listElementIds.length) { //doesnt exist
                                LOGGER.debug("List add at request out of bounds {} vs {}.", requestedListPosition, listElementIds.length);
                                setError(response, NodeNotExistingException.class, "Requested position out of bounds.");
                                return;
                            }

                            // set for that node, instead of the list node
                            kor.setValue(amIVirtual + "/elements/" + listElementIds[requestedListPosition - 1] + remaining,
                                    requesterId, msg.getValue());
                        }
                    }

                }catch(NumberFormatException e){
                    LOGGER.debug("List operation is not a number. Doing nothing.");
                }

            }

            if(!isList){
                //Are we working on an operation?
                try{
                    // Operation path: the last segment of the sub-address is taken as the
                    // operation code and the part before it as the list node. For
                    // "/a/list/deleteNodeAt" that gives "deleteNodeAt" and "/a/list".
                    String operationCode = amIVirtual.substring(amIVirtual.lastIndexOf("/") + 1);
                    String listNodeAddress = amIVirtual.substring(0, amIVirtual.lastIndexOf("/"));
                    if(kor.getTypes(listNodeAddress, "system").contains("/system/list")){
                        LOGGER.info("Handling list at {}. Op {}.", listNodeAddress, operationCode);

                        // Set before any position is parsed, so a NumberFormatException from here
                        // on is reported as an error instead of being ignored.
                        isList=true;
                        // we wait with setting the response,we might encounter an error
                        String elementsString = kor.get(listNodeAddress + "/elements/value", "system");
                        String[] listElementIds = elementsString.split("/"); //ids of list elements
                        if(operationCode.equals("deleteNodeAt")){
                            //positions start with 1 for first element
                            int requestedListPosition = Integer.parseInt(msg.getValue());
                            // With elements "e1/e2/e3", the values 1 to 3 are accepted, while 0
                            // and 4 are rejected.
                            if (requestedListPosition < 1 || requestedListPosition > listElementIds.length) { //doesnt exist
                                LOGGER.debug("List delete request out of bounds {} vs {}.", requestedListPosition, listElementIds.length);
                                setError(response, NodeNotExistingException.class, "Requested node out of bounds.");
                                return;
                            }
                            String requestedNodeAddress = listNodeAddress + "/elements/" + listElementIds[requestedListPosition-1];


                            LOGGER.info("Deleting node at {}: {}.", requestedListPosition, requestedNodeAddress);

                            //calls to various exceptions
                            try {
                                // The removal runs as the requester. Only the child-lock and
                                // parent-lock exceptions are mapped here; the other register
                                // exceptions reach the outer catches.
                                kor.removeSubtree(requestedNodeAddress, requesterId);
                            } catch (ChildLockedException e) {
                                LOGGER.error("Could not remove node {} at {}: {}.", requestedListPosition, requestedNodeAddress,e.getLocalizedMessage());
                                setError(response, ChildLockedException.class, "Could not remove node.");
                                return;
                            } catch (ParentLockedException e) {
                                LOGGER.error("Could not remove node {} at {}: {}.", requestedListPosition, requestedNodeAddress,e.getLocalizedMessage());
                                setError(response, ParentLockedException.class, "Could not remove node.");
                                return;
                            }

                            //now rebuild the list
                            elementsString = ""; //now rebuild the list elements without the removed one
                            // index is incremented before the comparison, so it matches 1-based
                            // positions. Deleting position 2 from "e1/e2/e3" yields "e1/e3".
                            int index = 0;
                            for (final String nextElementId : listElementIds) {
                                if (++index == requestedListPosition){ //remove this one
                                    continue;
                                }
                                if (!elementsString.isEmpty()) { //separate from the previous element
                                    elementsString += "/";
                                }
                                elementsString += nextElementId;
                            }

                        }else if(operationCode.equals("addNodeAt")){

                            // For addNodeAt the position is the last segment of the full address,
                            // for example 2 for "/a/list/addNodeAt/2". If the address ends at the
                            // operation node, parsing "addNodeAt" fails, and because isList is
                            // already true a no-number error is sent.
                            int requestedListPosition = Integer.parseInt(address.substring(address.lastIndexOf("/") + 1));
                            // The accepted range is 0 to the element count plus one; with three
                            // elements, that is 0 to 4.
                            if (requestedListPosition < 0 || requestedListPosition > listElementIds.length + 1) { //doesnt exist, the +1 ensures that adding this new elements is possible
                                LOGGER.debug("List add at request out of bounds {} vs {}.", requestedListPosition, listElementIds.length);
                                setError(response, NodeNotExistingException.class, "Requested position out of bounds.");
                                return;
                            }

                            // The message value names the model that the new element is created
                            // from.
                            String type = msg.getValue();

                            // create unique id for the new list element, 130 random bits
                            SecureRandom random = new SecureRandom();
                            // 130 random bits from SecureRandom, written in base 31 and prefixed
                            // with "e", form the element id. It is used both as the node name and
                            // in the elements string.
                            String randomId = "e" + new BigInteger(130, random).toString(31);
                            String newNodeAddress = listNodeAddress + "/elements/" + randomId;

                            LOGGER.info("Adding node at {}: {}.", requestedListPosition, newNodeAddress);



                            //calls to various exceptions
                            try {
                                // The subtree is created as the requester; afterwards "*" is added
                                // as reader and writer of the new node, acting as "system".
                                kor.addSubtreeFromModelID(newNodeAddress, type, requesterId);

                                //Add readers and writers to the new node
                                kor.addReader(newNodeAddress, "system", "*");
                                kor.addWriter(newNodeAddress, "system", "*");

                            } catch (ParentNotExistingException e) {
                                LOGGER.error("Could not create node {} at {}: {}.", requestedListPosition, newNodeAddress,e.getLocalizedMessage());
                                setError(response, ParentNotExistingException.class, "Could not create node.");
                                return;
                            } catch (RequiredDataMissingException e) {
                                LOGGER.error("Could not create node {} at {}: {}.", requestedListPosition, newNodeAddress,e.getLocalizedMessage());
                                setError(response, RequiredDataMissingException.class, "Could not create node.");
                                return;
                            } catch (ModelNotFoundException e) {
                                LOGGER.error("Could not create node {} at {}: {}.", requestedListPosition, newNodeAddress,e.getLocalizedMessage());
                                setError(response, ModelNotFoundException.class, "Could not create node.");
                                return;
                            } catch (ParentLockedException e) {
                                LOGGER.error("Could not create node {} at {}: {}.", requestedListPosition, newNodeAddress,e.getLocalizedMessage());
                                setError(response, ParentLockedException.class, "Could not create node.");
                                return;
                            } catch (ChildLockedException e) {
                                LOGGER.error("Could not create node {} at {}: {}.", requestedListPosition, newNodeAddress,e.getLocalizedMessage());
                                setError(response, ChildLockedException.class, "Could not create node.");
                                return;
                            }

                            //now rebuild the list
                            if(requestedListPosition==0){ //first step
                                // Position 0 puts the new id first, so "e1/e2" becomes "eX/e1/e2",
                                // and an empty string becomes just "eX".
                                elementsString = randomId + (elementsString.isEmpty() ? "" : "/" + elementsString);
                            }else if(requestedListPosition>listElementIds.length){ //last position
                                // Positions past the count append the new id; with three elements,
                                // position 4 gives "e1/e2/e3/eX".
                                elementsString = (elementsString.isEmpty() ? "" : elementsString + "/") + randomId;
                            }else{
                                elementsString = "";

                                // Other positions insert the new id before the element currently
                                // at that 1-based position. Position 2 on "e1/e2/e3" gives
                                // "e1/eX/e2/e3", and position 3 gives "e1/e2/eX/e3".
                                int index = 1;
                                for (final String nextElementId : listElementIds) {
                                    if (index == requestedListPosition){ // place new node
                                        elementsString += randomId + "/";
                                    }
                                    elementsString += nextElementId;
                                    // index counts from 1, so no separator is added after the last
                                    // element.
                                    if (index++ < listElementIds.length) { //dont put / at end
                                        elementsString += "/";
                                    }
                                }
                            }


                        }

                        // re-set value of list elements and the list's size
                        kor.setValue(listNodeAddress + "/elements", "system", elementsString);
                        // The size is recounted from the rebuilt string. The isEmpty check is
                        // needed because splitting an empty string yields one empty element, which
                        // would otherwise count as 1.
                        kor.setValue(listNodeAddress + "/size", "system",
                                Integer.toString(elementsString.isEmpty() ? 0 : elementsString.split("/").length));


                    }

                }catch(NumberFormatException e){
                    // Reached when a position fails to parse. Before isList is set this only means
                    // the address is not a list position; after it is set, the failure is answered
                    // as an error.
                    LOGGER.debug("It seems not to be a list at {} (accessing {})", amIVirtual, address);
                    if (isList) { // a list operation with a position that is no number
                        setError(response, NodeNotExistingException.class, "Requested position is no number.");
                        return;
                    }
                }
            }

            // Normal case: To check permissions kor is called directly.
            if (isList || response.isError()){
                // do nothing, the operation was done above on the list element
            }else{

                // On this direct path the value is XML-escaped and written at the full requested
                // address, not at the sub-address.
                final String value = StringEscapeUtils.escapeXml(msg.getValue());

                kor.setValue(msg.getAddress(), requesterId, value); //does permission check

            }


        } catch (NodeNotExistingException e) {
            // Register exceptions from every path above end here. Each is answered with an error
            // naming the requested address, and the method returns so the final send is skipped.
            LOGGER.debug("Could not set value, requested address doesn't exist: {}", e.getMessage());
            final String errorText = "Could not set value, invalid/unknown address specified: " + msg.getAddress();
            setError(response, NodeNotExistingException.class, errorText);
            return;
        } catch (NodeLockedException e) {
            LOGGER.debug("Could not set value, node was locked: {}", e.getMessage());
            final String errorText = "Could not set value, the node " + msg.getAddress() + " is locked";
            setError(response, NodeLockedException.class, errorText);
            return;
        } catch (NoPermissionException e) {
            LOGGER.debug("Could not set value, no permission to write the address {} : {}", msg.getAddress(), e.getMessage());
            final String errorText = "Could not set value, permission to write at the specified address " + msg.getAddress() + " was denied. "
                    + e.getMessage();
            setError(response, NoPermissionException.class, errorText);
            return;
        }

        // Reached after a successful direct set or list operation; every error path has already
        // returned by this point.
        LOGGER.trace("Set-request processed, sending response");
        parent.send(response);
    }

    @Override
    public final void setTask(Message task)
    {
        // Only SetKnowledge messages are accepted; any other type raises an
        // IllegalArgumentException naming its class.
        if (task instanceof SetKnowledge) {
            msg = (SetKnowledge) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
