package org.ellenix.kor.nodetree;

import java.util.EnumSet;
import java.util.List;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.ParentSubscribedException;
import org.ellenix.exceptions.RequiredDataMissingException;

/**
 * Tree of addressable nodes holding values, types and access rights.
 */
public interface INodeTree {

	/**
	 * Returns the number of all nodes in this NodeTree.
	 * 
	 * @return number of nodes in this NodeTree
	 */
	int numberOfNodes();

	/**
	 * Locks a subtree defined by its root at the address. Only a write lock is possible. This means that the locked
	 * subtree is not threaded different than before.
	 * 
	 * @param address
	 *            the address to lock the subtree at
	 * @param requesterId
	 *            the entity we want to lock the subtree for. (might not be subscriber itself. Subtree locks are
	 *            requested by contacters of the tree!)
	 * 
	 * @throws NodeLockedException
	 *             if any other sub/superNode is already locked or if the Node itself is locked by another writer
	 * @throws NoPermissionException
	 * @throws NodeNotExistingException
	 * @throws ChildLockedException
	 *             Thrown when some child node is locked
	 * @throws ParentLockedException
	 *             Thrown when some parent of this node is locked
	 */
	void lockSubtree(final String address, final String requesterId) throws NodeLockedException, NoPermissionException,
			NodeNotExistingException, ChildLockedException, ParentLockedException;

	/**
	 * Like lockSubtree, but tries it for timeout.
	 * 
	 * @param address
	 *            node to lock the subtree at
	 * @param requesterId
	 *            subscriber to lock it for
	 * @param timeout
	 *            timeout in nanoseconds
	 * 
	 * @throws NodeLockedException
	 * @throws NoPermissionException
	 * @throws NodeNotExistingException
	 * @throws ChildLockedException
	 *             Thrown when some child node is locked
	 * @throws ParentLockedException
	 *             Thrown when some parent of this node is locked
	 */
	void lockSubtreeBlocking(final String address, final String requesterId, final long timeout)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException, ChildLockedException,
			ParentLockedException;

	/**
	 * Unlocks a subtree at given address.
	 * 
	 * @param address
	 *            the address to unlock
	 * @param requesterId
	 *            the entity who wants to unlock (must be the one who locked it before!)
	 * 
	 * @throws ParentLockedException
	 *             if any supernode is still locked
	 * @throws NoPermissionException
	 *             if the requester is not allowed or the lock is not requested by the locker
	 * @throws NodeNotExistingException
	 *             if the node is not existing
	 */
	void unlockSubtree(final String address, final String requesterId) throws ParentLockedException,
			NoPermissionException, NodeNotExistingException;

	/**
	 * Sets a lock on an Address for Timeout seconds.
	 * 
	 * @param address
	 *            the Address to lock
	 * 
	 * @throws ParentLockedException
	 *             Somenode in the tree is locked and thus we can't lock a subtree
	 * @throws NoPermissionException
	 *             The requester does not have the permission to lock this node
	 * @throws NodeNotExistingException
	 *             The node (address) does not exist
	 */
	void lockTimeOutSubtree(final String address) throws ParentLockedException, NoPermissionException,
			NodeNotExistingException;

	/**
	 * Returns the subtree-hash of this address.
	 * 
	 * @param address
	 *            a locked (!) address
	 * @return the subtree-hash for diff-checking
	 * @throws NodeNotExistingException
	 *             if the node is not present anymore
	 */
	int getSubtreeHash(final String address) throws NodeNotExistingException;

	/**
	 * Creates a node at given address and saves a given value in it. This can only be done if the whole tree is not
	 * locked and the parent can be reached.
	 * 
	 * @param address
	 *            the address string without /* (identifies subscriberinstance and channel)
	 * @param value
	 *            the value to be put into the node
	 * @param requesterId
	 *            the entity which requests the creation and has to have writing rights in parent
	 * 
	 * @throws NodeLockedException
	 *             if the current address is locked
	 * @throws NoPermissionException
	 *             if writing rights are in the parent available
	 * @throws NodeAlreadyExistingException
	 *             it the node or any node under the address is already existing
	 * @throws ParentNotExistingException
	 *             if the parent is not existing
	 */
	void addNode(final String address, final String value, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException;

	/**
	 * Same as addAddress, but adds a list of values instead of a single one. Either all or no node is added.
	 * 
	 * @param address
	 *            the address string without /* (identifies subscriberinstance and channel)
	 * @param values
	 *            the value list to be put into the node
	 * @param requesterId
	 *            the entity which requests the creation and has to have writing rights in parent
	 * 
	 * @throws NodeLockedException
	 *             if the current address is locked
	 * @throws NoPermissionException
	 *             if writing rights are in the parent available
	 * @throws NodeAlreadyExistingException
	 *             it the node or any node under the address is already existing
	 * @throws ParentNotExistingException
	 *             if the parent is not existing
	 */
	void addNode(final String address, final List<String> values, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException;

	/**
	 * Removes a subtree including all children (all of them have to match the requesters authentication credentials).
	 * Does NOT remove subscriptions!
	 * 
	 * @param address
	 *            address which subtree is to be removed.
	 * @param requesterId
	 *            the entity which wants to remove the node and needs write permission.
	 * 
	 * @throws NodeLockedException
	 *             if any node in this subtree is currently locked
	 * @throws ChildLockedException
	 *             if any of the children is locked
	 * @throws NoPermissionException
	 *             if removing any node in this subtree is not allowed by the(!) children
	 * @throws NodeNotExistingException
	 *             if the node to delete does not exist
	 * @throws ParentLockedException
	 *             Thrown when some parent of this node is locked
	 */
	void removeSubtree(final String address, final String requesterId) throws NodeLockedException,
			ChildLockedException, NoPermissionException, NodeNotExistingException, ParentLockedException;

	/**
	 * This method is used to serialize a part of the NodeTree.
	 * 
	 * @param address
	 *            The subtree Address to serialize.
	 * @param requesterId
	 *            The requester/authentication token.
	 * @param degree
	 *            Which nodes to include (<b>own Node, Node and direct children, subtree, Node without value and
	 *            children</b>)
	 * @param properties
	 *            Attributes to include for each node
	 * @param separator
	 *            separator to use
	 * @param depth
	 *            depth up to which to serialize when using SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES. Otherwise it
	 *            will not matter! (e.g. when 0, just properties for this node are returned, when 1, one level of
	 *            children aswell...)
	 * @return the serialized subtree
	 * 
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	String serializeSubtree(final String address, final String requesterId,
			SERIALIZATION_DEGREE degree, EnumSet<NodeTree.PROPERTY_LIST_SERIALIZATION> properties,
			String separator, int depth) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException;

	/**
	 * Adds a serialized subtree to the NodeTree. The subtree must not already exist.
	 * 
	 * @param address
	 *            the address to put the serialized content to
	 * @param requesterId
	 *            the entity who wants to add the subtree
	 * @param serialized
	 *            the serialized subtree. Expects only <b>one</b> subtree. If we have a forest here, the method will
	 *            crash...
	 * @param overwrite
	 *            if set to true, deletes an already existing subtree and adds the new provided one.
	 * 
	 * @throws ParentNotExistingException
	 *             if any of the parent nodes does not exist
	 * @throws NodeLockedException
	 *             if any of the nodes to add is locked
	 * @throws NoPermissionException
	 *             if the requester does not have enough permissions
	 * @throws RequiredDataMissingException
	 *             if not all parents exist and we cant infer them ("repair" them)
	 * @throws NodeNotExistingException
	 * @throws ChildLockedException
	 *             Thrown when some child node is locked
	 * @throws ParentLockedException
	 *             Thrown when some parent of this node is locked
	 */
	void addSubtreeFromSerialized(final String address, final String requesterId,
			final String serialized, final boolean overwrite) throws ParentNotExistingException,
			NodeLockedException, NoPermissionException, RequiredDataMissingException,
			NodeNotExistingException, ChildLockedException, ParentLockedException;

	String getNextDataUpdateNotificationReceiver();

	/**
	 * Returns a list of all the modified address for which given subscriberId has subscription and removes the list
	 * afterwards.
	 * 
	 * @param subscriberId
	 *            the subscriber to poll its addresses for
	 * @return the list of addresses that were modified
	 */
	List<String> pollNotificationsForSubscriberId(String subscriberId);

	/**
	 * Define the root node of the structural update log. Every address below it will be used for structural updates on
	 * the NodeTree.
	 * 
	 * @param address
	 *            to the new root node, @NotNull
	 * @throws NodeNotExistingException
	 *             the address does not exist
	 */
	void setStructureUpdateLogRoot(String address) throws NodeNotExistingException;

	/**
	 * Gets the root node to the structureUpdateLog.
	 * 
	 * @return address
	 */
	String getStructureUpdateLogRoot();

	/**
	 * Get the latest id to perform operations on the structureUpdateLog.
	 * 
	 * @return current id
	 */
	long getStructureUpdateCount();

	/**
	 * Get all addresses that have been changed at the current update count of the structure log.
	 * 
	 * @return List of addresses that have been changed
	 */
	List<String> getCurrentStructureUpdateAddresses();

	/**
	 * Get all addresses that have changed since the supplied logPoint.
	 * 
	 * @param logPoint
	 *            The id of the structure update log point
	 * @return List of all changed addresses
	 */
	List<String> getStructureUpdateAddressesSinceCount(long logPoint);

	/**
	 * Add the address to the ChangeLog.
	 * 
	 * @param address
	 *            String to address
	 */
	void logStructureUpdate(String address);

	/**
	 * Get a list of all types an address has been assigned.
	 * 
	 * @param address
	 *            where to look for types
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return a list of all types
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	List<String> getTypes(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Get a list of all accessible addresses (readable and subscribable) by a requester identified by its token. Only
	 * works if NYC is enabled
	 * 
	 * @param address
	 *            to start search of accessible addresses
	 * @param type
	 *            of the sought addresses
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return list of addresses the requester can subscribe
	 */
	List<String> getAccessibleAddressesOfType(String address, String type, String requesterId);

	/**
	 * Assign <type> to the address.
	 * 
	 * @param address
	 * @param type
	 * @param requesterId
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addType(String address, String type, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Assign <type> to the address and all addresses underneath.
	 * 
	 * @param address
	 * @param type
	 * @param requesterIds
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addType(String address, String type, List<String> requesterIds) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Check if a node is readable by a specific reader
	 * 
	 * @param address
	 *            where to look for readers
	 * @param readerId
	 *            the NYC token of the caller
	 * @return true, if the reader is allowed to read
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	boolean isReadableBy(String address, String readerId) throws NodeNotExistingException, NodeLockedException;

	/**
	 * Get a list of all authorized readers at the address.
	 * 
	 * @param address
	 *            where to look for readers
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return a list of authorized readers
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	List<String> getReaders(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Give the specific reader (readerId) read permission for an address.
	 * 
	 * @param address
	 *            to where read permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerId
	 *            the token of the principle to receive read permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addReader(String address, String requesterId, String readerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Give all listed readers read permission for an address.
	 * 
	 * @param address
	 *            to where read permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerIds
	 *            the tokens of the principles to receive read permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addReader(String address, String requesterId, List<String> readerIds) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Delete read permission of the reader for an address.
	 * 
	 * @param address
	 *            from where read permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerId
	 *            the token of the principle whose read permission is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void removeReader(String address, String requesterId, String readerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Delete read permission of the reader for an address.
	 * 
	 * @param address
	 *            from where read permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerIds
	 *            the tokens of the principles whose read permissions are to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void removeReader(String address, String requesterId, List<String> readerIds) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Check if a node is writable by a specific writer.
	 * 
	 * @param address
	 *            where to look for writers
	 * @param writerId
	 *            the NYC token of the writer
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return true, if the writer is allowed to write
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	boolean isWritableBy(String address, String writerId, String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Get a list of all authorized writers to the address.
	 * 
	 * @param address
	 *            where to look for writers
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return a list of authorized writers
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	List<String> getWriters(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Give the specific writer (writerId) write permission for an address.
	 * 
	 * @param address
	 *            to where write permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerId
	 *            the token of the principle to receive write permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addWriter(String address, String requesterId, String writerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Give all listed writers write permission for an address.
	 * 
	 * @param address
	 *            to where write permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerIds
	 *            the tokens of the principle to receive write permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addWriter(String address, String requesterId, List<String> writerIds) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Delete write permission of the writer for an address.
	 * 
	 * @param address
	 *            from where write permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerId
	 *            the token of the principle whose write permission is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void removeWriter(String address, String requesterId, String writerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Delete write permission of the writers for an address.
	 * 
	 * @param address
	 *            from where write permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerIds
	 *            the tokens of the principles whose write permissions are to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void removeWriter(String address, String requesterId, List<String> writerIds) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Check if a node is subscribable by a specific subscriber.
	 * 
	 * @param address
	 *            where to look for subscribers
	 * @param subscriberId
	 *            the NYC token of the subscriber
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return true, if the subscriber is subscribed
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	boolean isSubscribedBy(String address, String subscriberId, String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Get a list of all authorized subscribers to the address.
	 * 
	 * @param address
	 *            where to look for subscribers
	 * @param requesterId
	 *            the NYC token of the caller
	 * @return a list of authorized subscribers
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	List<String> getSubscribers(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/**
	 * Give the specific subscriber (subscriberId) subscription permission for an address.
	 * 
	 * @param address
	 *            to where subscription permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberId
	 *            the token of the principle to receive subscription permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addSubscriber(String address, String requesterId, String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Give all listed subscribers subscription permission for an address.
	 * 
	 * @param address
	 *            to where subscription permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberIds
	 *            the tokens of the principles to receive subscription permissions
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 */
	void addSubscriber(String address, String requesterId, List<String> subscriberIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Delete subscription permission of the subscriber for an address.
	 * 
	 * @param address
	 *            from where subscription permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberId
	 *            the token of the principle whose subscription permission is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 * @throws ParentSubscribedException
	 *             The tried to remove the subscription was overridden by a parent with inheritable permissions.
	 */
	void removeSubscriber(String address, String requesterId, String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException, ParentSubscribedException;

	/**
	 * Delete subscription permission of the subscribers for an address.
	 * 
	 * @param address
	 *            from where subscription permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberIds
	 *            the tokens of the principles whose subscription permissions are to be revoked
	 * @throws NodeNotExistingException
	 * @throws NoPermissionException
	 * @throws NodeLockedException
	 * @throws ParentSubscribedException
	 */
	void removeSubscriber(String address, String requesterId, List<String> subscriberIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException, ParentSubscribedException;

	/**
	 * Give all listed readers read permission for an address.
	 * 
	 * @param address
	 *            to where read permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerIds
	 *            the tokens of the principle to receive read permissions
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void addReaderToSubtree(String address, String requesterId, List<String> readerIds)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Give the specific reader (readerId) read permission for an address and its children.
	 * 
	 * @param address
	 *            to where read permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerId
	 *            the token of the principle to receive read permissions
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void addReaderToSubtree(String address, String requesterId, String readerId)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Give the specific writer (writerId) write permission for all addresses in the subtree.
	 * 
	 * @param address
	 *            to where write permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerId
	 *            the token of the principle to receive write permissions
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void addWriterToSubtree(String address, String requesterId, String writerId) throws NodeNotExistingException,
			NodeLockedException;

	/**
	 * Give the listed writers write permission for all addresses in the subtree.
	 * 
	 * @param address
	 *            to where write permission is to be added
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerIds
	 *            the tokens of the principle to receive write permissions
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void addWriterToSubtree(String address, String requesterId, List<String> writerIds) throws NodeNotExistingException,
			NodeLockedException;

	/**
	 * Delete read permission of the reader for an address and its children.
	 * 
	 * @param address
	 *            from where read permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerId
	 *            the token of the principle whose read permissions is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeReaderFromSubtree(String address, String requesterId, String readerId)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Delete read permission of the readers for an address and its children.
	 * 
	 * @param address
	 *            from where read permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param readerIds
	 *            the tokens of the principles whose read permissions are to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeReaderFromSubtree(String address, String requesterId, List<String> readerIds)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Delete write permission of the writer for all addresses in the subtree.
	 * 
	 * @param address
	 *            from where write permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerId
	 *            the token of the principle whose write permissions is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeWriterFromSubtree(String address, String requesterId, String writerId)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Delete write permission of the writers for all addresses in the subtree.
	 * 
	 * @param address
	 *            from where write permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param writerIds
	 *            the tokens of the principle whose write permissions is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeWriterFromSubtree(String address, String requesterId, List<String> writerIds)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Delete subscription permission of the subscriber for all addresses in the subtree.
	 * 
	 * @param address
	 *            from where subscription permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberId
	 *            the token of the principle whose subscription permissions is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeSubscriberFromSubtree(String address, String requesterId, String subscriberId)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Delete subscription permission of the subscribers for all addresses in the subtree.
	 * 
	 * @param address
	 *            from where subscription permission is to be removed
	 * @param requesterId
	 *            the NYC token of the caller
	 * @param subscriberIds
	 *            the tokens of the principle whose subscription permissions is to be revoked
	 * @throws NodeNotExistingException
	 * @throws NodeLockedException
	 */
	void removeSubscriberFromSubtree(String address, String requesterId, List<String> subscriberIds)
			throws NodeNotExistingException, NodeLockedException;

	/**
	 * Gets the value which is stored at this address (if it is a Leaf node).
	 * 
	 * @param address
	 *            the address to get the value from
	 * @param requesterId
	 *            the entity which requests that value and needs reading permissions
	 * @return the value at that address
	 * @throws NodeLockedException
	 *             if this node is locked
	 * @throws NoPermissionException
	 *             if this requester is not allowed to
	 * @throws NodeNotExistingException
	 *             if the path ends prematurely
	 */
	String getValue(final String address, final String requesterId) throws NodeLockedException, NoPermissionException,
			NodeNotExistingException;

	/**
	 * Puts a value into this Node.
	 * 
	 * @param address
	 *            the address to put the value to
	 * @param requesterId
	 *            the entity which wants to write and needs writing permissions
	 * @param value
	 *            the value to be put into the node
	 * @throws NodeLockedException
	 *             if the node is locked
	 * @throws NoPermissionException
	 *             if the requester (not the subscriber!) is not allowed to
	 * @throws NodeNotExistingException
	 *             if the node is not existing
	 */
	void setValue(final String address, final String requesterId, final String value) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException;

	/**
	 * Returns true if the locked or subsribed node can not be found Otherwise false is returned.
	 * 
	 * @param requesterId
	 * @param address
	 * @return whether the node is locked
	 * @throws NoPermissionException
	 * @throws NodeNotExistingException
	 */
	boolean isLocked(String requesterId, String address) throws NoPermissionException, NodeNotExistingException;

	/**
	 * Returns a String of all locked addresses.
	 * 
	 * @return overview of the locked addresses
	 */
	String getCurrentLockOverview();

	/**
	 * Shutting down the timeouts.
	 */
	void shutdown();

	/**
	 * enum for defining which nodes to include for serialization and what properties of it is to be included.
	 */
	enum SERIALIZATION_DEGREE {
		/**
		 * Reordering these constants changes their ordinal() values and their compareTo order.
		 */
		NODE_WITHOUT_VALUE, // NOSONAR
		NODE_WITH_VALUE, // NOSONAR
		WITH_CHILDREN, // NOSONAR
		RECURSIVE, // NOSONAR
		/**
		 * Per serializeSubtree, this is the only degree for which the depth argument is used.
		 * Depth 0 gives just the node's properties; depth 1 adds one level of children.
		 */
		RECURSIVE_WITHOUT_VALUES
	}

}
