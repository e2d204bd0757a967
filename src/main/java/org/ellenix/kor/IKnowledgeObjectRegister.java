package org.ellenix.kor;

import java.util.List;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.ParentSubscribedException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.messaging.types.KnowledgeChangeNotification;

/**
 * The knowledge object register (KOR): the agent's tree of typed, access-controlled nodes, built
 * from models. Addresses are "/"-separated; "<node>/value" reads the raw value, "<node>/*" and "/*"
 * the serialized subtree.
 */
public interface IKnowledgeObjectRegister {

	String get(String address, String requesterId) throws NoPermissionException, NodeNotExistingException,
			NodeLockedException;

	void setValue(String address, String requesterId, String value) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException;

	/** The deepest existing node on the path of the address, a literal prefix of it ("/" at least). */
	String getAvailableSubAddress(String address);

	List<String> getTypes(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void addType(String address, String requesterId, String type) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	/** Adds (or replaces) the subtree at the address with the structure of the model. */
	void addSubtreeFromModelID(String address, String modelId, String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException, ModelNotFoundException, ParentLockedException,
			ParentNotExistingException, ChildLockedException, RequiredDataMissingException;

	/** Adds (or replaces) the subtree at the address with the serialized XML, as get returns it. */
	void addSubtreeFromSerialized(String address, String requesterId, String serialized)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException,
			RequiredDataMissingException, ParentLockedException, ParentNotExistingException, ChildLockedException;

	void addNode(String address, String value, String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException, NodeAlreadyExistingException;

	void removeSubtree(String address, String requesterId) throws NodeLockedException, NoPermissionException,
			NodeNotExistingException, ChildLockedException, ParentLockedException;

	void lockSubtree(String address, String requesterId) throws NodeLockedException, NoPermissionException,
			NodeNotExistingException, ChildLockedException, ParentLockedException;

	void unlockSubtree(String address, String requesterId) throws ParentLockedException, NoPermissionException,
			NodeNotExistingException;

	boolean isLocked(String address, String requesterId) throws NoPermissionException, NodeNotExistingException;

	String getCurrentLockOverview();

	List<String> getReaders(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	List<String> getWriters(String address, String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void addReader(String address, String requesterId, String readerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void addWriter(String address, String requesterId, String writerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void removeReader(String address, String requesterId, String readerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void removeWriter(String address, String requesterId, String writerId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void addReaderToSubtree(String address, String requesterId, String readerId) throws NodeLockedException,
			NodeNotExistingException;

	void addWriterToSubtree(String address, String requesterId, String writerId) throws NodeLockedException,
			NodeNotExistingException;

	void removeReaderFromSubtree(String address, String requesterId, String readerId)
			throws NodeNotExistingException, NodeLockedException;

	void removeWriterFromSubtree(String address, String requesterId, String writerId)
			throws NodeNotExistingException, NodeLockedException;

	void addSubscriber(String address, String requesterId, String subscriberId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException;

	void removeSubscriber(String address, String requesterId, String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException, ParentSubscribedException;

	/** Addresses at or below the address whose types contain the type and that the requester may read. */
	List<String> getAccessibleAddressesOfType(String address, String requesterId, String type);

	/** A readable, indented rendering of the subtree for the console. */
	String getPrettyPrint(String address, String requesterId) throws NoPermissionException,
			NodeNotExistingException, NodeLockedException;

	/** A subscriber with queued change notifications, or null. */
	String getNextDataUpdateNotificationReceiver();

	/** The queued changes of the subscriber as one notification addressed to it; the queue entry is removed. */
	KnowledgeChangeNotification pollNotificationsForSubscriberID(String subscriberId);

	/** Structure changes are counted and logged below this address (the local agent's subtree). */
	void setStructureUpdateLogRoot(String address) throws NodeNotExistingException;

	/** The current structure version: grows with each structure change below the log root. */
	long getStructureUpdateCount();

	/** Stops the lock timeouts. */
	void shutdown();
}
