package org.ellenix.connector;

import java.util.List;

import org.ellenix.exceptions.VslException;

/**
 * Public interface that provides a simple API to access the ELLENIX from arbitrary
 * software components. The interface is meant to be combined with a ELLENIX backend
 * (c.f. Core class) through a transport layer (c.f. transport sub-system).
 *
 */
public interface IConnector {
	/**
	 * Request registration of the Connector / Client towards the message
	 * routing system and ELLENIX backend, based on previously connected
	 * transport layers.
	 *
	 * @param clientLocalName this name can be chosen arbitrarily
	 *   and will be the last argument in the generated Client ID.
	 *
	 * @param modelId is the name of the model layout that will be used for the
	 *   client knowledge tree in the KOR.
	 *
	 * @return the peer's assigned ID that can be used by all other agents
	 *   to directly message it.
	 * @throws VslException if the agent responds with an error.
	 */
	public String registerService(String clientLocalName, String modelId) throws VslException;

	/**
	 * Sends an unregister request for this client to the agent.
	 */
	public void unregisterService() throws VslException;

	/**
	 * Get the knowledge contained in a KOR node specified by 'address' and return it or the SubTree as XML.
	 * The request is made with this connector's own id as user id.
	 *
	 * @param address
	 * @return XML of the node or (if address points to a parent) serialized subTree.
	 *         May return null if no data is at this address.
	 * @throws VslException
	 */
	public String get(String address) throws VslException;

	/**
	 * Get the knowledge contained in a KOR node specified by 'address' and return it or the SubTree as XML.
	 *
	 * @param address
	 * @param userId is the name by which userId this request will be logged on the
	 *   receiving agent's side. If insufficient permissions are set in the KOR,
	 *   the agent will perform no action and respond with an exception.
	 *
	 * @return XML of the node or (if address points to a parent) serialized subTree.
	 *         May return null if no data is at this address.
	 * @throws VslException
	 */
	public String get(String address, String userId) throws VslException;

	/**
	 * Set the value of a specific KOR node as given by 'address'.
	 * The request is made with this connector's own id as user id.
	 *
	 * @param address
	 * @param value
	 * @throws VslException
	 */
	public void set(String address, String value) throws VslException;

	/**
	 * Set the value of a specific KOR node as given by 'address'.
	 *
	 * @param address
	 * @param value
	 * @param userId is the name by which userId this request will be logged on the
	 *   receiving agent's side. If insufficient permissions are set in the KOR,
	 *   the agent will perform no action and respond with an exception.
	 * @throws VslException
	 */
	public void set(String address, String value, String userId) throws VslException;

	/**
	 * XML from the Model table within the agent's local KOR.
	 *
	 * @param modelId the id of the model in model store
	 * @return the xml representation of a model defined in model store
	 * @throws VslException
	 */
	public String getModel(String modelId) throws VslException;

	/**
	 * Store a XML model in the agent's local KOR model store.
	 *
	 * @param modelId The name by which the model will be identified
	 * @param modelXml XML segment that represents the model.
	 * @throws VslException
	 */
	public void storeNewModel(String modelId, String modelXml) throws VslException;

	/**
	 * Subscribe to changes on a specific KOR node identified by the node's address.
	 *
	 * @param address of the KOR node we want to observe
	 * @param subscriber is the callback function associated with the Subscribe. See {@link ISubscriber}.
	 * @throws VslException
	 */
	public void subscribe(final String address, final ISubscriber subscriber)
			throws VslException;

	/**
	 * Stops previously registered subscriptions to changes on the KOR node
	 * identified by the node's address.
	 *
	 * @param address of the KOR node to unsubscribe from.
	 * @param subscriber the callback function previously registered with subscribe
	 * @throws VslException
	 */
	public void unsubscribe(final String address, final ISubscriber subscriber)
			throws VslException;

	/**
	 * Function to lock access to a specific sub tree from other clients.
	 *
	 * @param subTreeAddress
	 * @throws VslException
	 */
	public void lockSubtree(String subTreeAddress) throws VslException;

	/**
	 * Releases the lock for a formerly locked sub tree.
	 *
	 * @param subTreeAddress
	 * @throws VslException
	 */
	public void unlockSubtree(String subTreeAddress) throws VslException;

	/**
	 * Adds a subtree at the given address, instantiated from the given model.
	 * @param address
	 * @param model
	 * @throws VslException
	 */
	public void addFromModel(final String address, final String model) throws VslException;

	/**
	 * Locks a sub graph for further modification and queries until the transaction is committed or
	 * aborted.
	 *
	 * @param subTreeAddress
	 * @throws VslException
	 */
	public void startTransaction(String subTreeAddress) throws VslException;

	/**
	 * Abort a running transaction and free the previously locked sub graph for access from other clients.
	 *
	 * @param subTreeAddress
	 * @throws VslException
	 */
	public void abortTransaction(String subTreeAddress) throws VslException;

	/**
	 * Commits a transaction by releasing the lock on the sub graph.
	 *
	 * @param subTreeAddress
	 * @throws VslException
	 */
	public void commitTransaction(String subTreeAddress) throws VslException;

	/**
	 * Grants the given id read access to the sub tree.
	 *
	 * @param subTreeAddress
	 * @param id
	 * @throws VslException
	 */
	public void addReaderToSubTree(String subTreeAddress, String id) throws VslException;

	/**
	 * Grants the given id write access to the sub tree.
	 *
	 * @param subTreeAddress
	 * @param id
	 * @throws VslException
	 */
	public void addWriterToSubTree(String subTreeAddress, String id) throws VslException;

	/**
	 * Turns the node at the given address into a virtual node served by the given handler.
	 *
	 * @param address
	 * @param virtualNodeHandler is the callback function that wil be called upon read/write operations
	 *   on the now-virtual node. See {@link IVirtualNodeHandler}
	 * @return
	 * @throws VslException
	 */
	public String registerVirtualNode(final String address, final IVirtualNodeHandler virtualNodeHandler)
			throws VslException;

	/**
	 * Query for KOR nodes of a specific model and return a list of addresses.
	 *
	 * @param startAddress Address from which to search for nodes of matching type
	 * @param nodeType Type of model to search for
	 * @return List of node addresses matching the query
	 * @throws VslException
	 */
	public List<String> getNodesOfType(final String startAddress, final String nodeType)
			throws VslException;

	/**
	 * Delivers the address of the previously registered Client within the KOR tree.
	 * Can be used in all other methods that require an physical address as a parameter.
	 *
	 * @return KOR address of connector
	 */
	public String getKORSubtree();

	/**
	 * Closes the connection to the client stream.
	 */
	public void shutdown();

}
