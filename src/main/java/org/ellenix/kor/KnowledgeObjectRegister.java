package org.ellenix.kor;

import java.util.EnumSet;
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
import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.kor.nodetree.INodeTree.SERIALIZATION_DEGREE;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The KOR: a {@link NodeTree} (see there for the permission and lock rules) whose types are models from the
 * {@link ModelRepository}. Serialized subtrees are XML, one element per node, {@code type} naming the node's models
 * and {@code value} holding its value.
 */
public class KnowledgeObjectRegister implements IKnowledgeObjectRegister {

	private static final Logger LOGGER = LoggerFactory.getLogger(KnowledgeObjectRegister.class);

	/**
	 * Suffix that nodeAddress strips when no child of that name exists, so "/a/value" can stand
	 * for node "/a" itself.
	 */
	private static final String VALUE_SUFFIX = "/value";

	/**
	 * The only state of the register; every lock, right, subscription and notification lives
	 * inside this tree.
	 */
	private final NodeTree tree;

	/**
	 * @param name
	 *            the name of this KOR in the log
	 */
	public KnowledgeObjectRegister(final String name) {
		// Model source for the tree: ModelNotFoundException becomes null, which NodeTree parses as
		// an empty document, so build then fails with RequiredDataMissingException ("No usable
		// model").
		tree = new NodeTree(modelId -> {
			try {
				return ModelRepository.getInstance().getModel(modelId);
			} catch (ModelNotFoundException e) {
				return null;
			}
		});
		LOGGER.debug("KOR {} created.", name);
	}

	/** The address of the node meant: "&lt;node&gt;/value" names the node unless it has a child "value". */
	private String nodeAddress(final String address) {
		// Normalised first so the comparison with getAvailableSubAddress below compares like with
		// like, since that method returns a literal prefix of its input.
		final String wellFormed = NodeTree.makeWellFormedAddress(address);
		// If "/a/value" exists as a node, the deepest existing prefix equals the address and the
		// address is kept; otherwise the prefix is shorter and the suffix is dropped.
		if (wellFormed.endsWith(VALUE_SUFFIX) && !tree.getAvailableSubAddress(wellFormed).equals(wellFormed)) {
			// Example: "/a/value" with /a present and no child "value" gives "/a"; if even /a is
			// missing the result is still "/a", and the following tree call throws
			// NodeNotExistingException for it.
			return wellFormed.substring(0, wellFormed.length() - VALUE_SUFFIX.length());
		}
		return wellFormed;
	}

	private String serialize(final String address, final String requesterId, final String separator)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// Values and types are both written, so for any node but the root the output is one
		// element of the form addSubtreeFromSerialized reads back; the root serializes as its
		// children only.
		return tree.serializeSubtree(address, requesterId, SERIALIZATION_DEGREE.RECURSIVE,
				EnumSet.allOf(NodeTree.PROPERTY_LIST_SERIALIZATION.class), separator, 0);
	}

	/** "&lt;node&gt;/value" gives the raw value, any other address ("&lt;node&gt;/*" too) the serialized subtree. */
	@Override
	public String get(final String address, final String requesterId) throws NoPermissionException,
			NodeNotExistingException, NodeLockedException {
		final String wellFormed = NodeTree.makeWellFormedAddress(address);
		if (wellFormed.endsWith("/*")) {
			return serialize(wellFormed.substring(0, wellFormed.length() - 2), requesterId, "");
		}
		final String node = nodeAddress(wellFormed);
		// Unchanged address means no "/value" mapping took place, so the whole subtree is
		// returned; a mapped address returns only the node's raw value string, e.g. "/a/value"
		// gives /a's value.
		return node.equals(wellFormed) ? serialize(node, requesterId, "") : tree.getValue(node, requesterId);
	}

	@Override
	public void setValue(final String address, final String requesterId, final String value)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException {
		// Same mapping as get, so "/a" and "/a/value" both set /a's value as long as /a has no
		// child named "value".
		tree.setValue(nodeAddress(address), requesterId, value);
	}

	@Override
	public String getAvailableSubAddress(final String address) {
		// No "/value" mapping here, so callers get the deepest existing prefix of exactly what
		// they passed.
		return tree.getAvailableSubAddress(address);
	}

	@Override
	public List<String> getTypes(final String address, final String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		return tree.getTypes(address, requesterId);
	}

	@Override
	public void addType(final String address, final String requesterId, final String type)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// The tree's addType takes the type before the requester id, unlike this interface.
		tree.addType(address, type, requesterId);
	}

	@Override
	public void addSubtreeFromModelID(final String address, final String modelId, final String requesterId)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException, ModelNotFoundException,
			ParentLockedException, ParentNotExistingException, ChildLockedException, RequiredDataMissingException {
		// Called only so an unknown id throws ModelNotFoundException before the tree is touched;
		// the XML is discarded and fetched again through the model source while the subtree is
		// built.
		ModelRepository.getInstance().getModel(modelId);
		// A one-element document whose tag name is ignored; its type attribute makes the tree
		// apply the model, and overwrite replaces any node already at the address.
		tree.addSubtreeFromSerialized(address, requesterId, "<model type=\"" + modelId + "\"/>", true);
	}

	@Override
	public void addSubtreeFromSerialized(final String address, final String requesterId, final String serialized)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException,
			RequiredDataMissingException, ParentLockedException, ParentNotExistingException, ChildLockedException {
		// Overwrite is always true here, so an existing subtree at the address is replaced, not
		// merged.
		tree.addSubtreeFromSerialized(address, requesterId, serialized, true);
	}

	@Override
	public void addNode(final String address, final String value, final String requesterId)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException,
			NodeAlreadyExistingException {
		try {
			// NodeAlreadyExistingException passes through unchanged; ClientRegister.addNode
			// catches it to treat an existing node as success.
			tree.addNode(address, value, requesterId);
		} catch (ParentNotExistingException e) {
			// A missing parent is reported as a missing node, keeping the tree's message.
			throw new NodeNotExistingException(e.getMessage());
		}
	}

	@Override
	public void removeSubtree(final String address, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		tree.removeSubtree(address, requesterId);
	}

	@Override
	public void lockSubtree(final String address, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		tree.lockSubtree(address, requesterId);
	}

	@Override
	public void unlockSubtree(final String address, final String requesterId) throws ParentLockedException,
			NoPermissionException, NodeNotExistingException {
		tree.unlockSubtree(address, requesterId);
	}

	@Override
	public boolean isLocked(final String address, final String requesterId) throws NoPermissionException,
			NodeNotExistingException {
		// The tree's isLocked takes the requester first; the requester does not affect the result,
		// since the tree counts every holder's lock on the node or an ancestor.
		return tree.isLocked(requesterId, address);
	}

	@Override
	public String getCurrentLockOverview() {
		return tree.getCurrentLockOverview();
	}

	@Override
	public List<String> getReaders(final String address, final String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		return tree.getReaders(address, requesterId);
	}

	@Override
	public List<String> getWriters(final String address, final String requesterId) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		return tree.getWriters(address, requesterId);
	}

	@Override
	public void addReader(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		tree.addReader(address, requesterId, readerId);
	}

	@Override
	public void addWriter(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		tree.addWriter(address, requesterId, writerId);
	}

	@Override
	public void removeReader(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		tree.removeReader(address, requesterId, readerId);
	}

	@Override
	public void removeWriter(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		tree.removeWriter(address, requesterId, writerId);
	}

	@Override
	public void addReaderToSubtree(final String address, final String requesterId, final String readerId)
			throws NodeLockedException, NodeNotExistingException {
		tree.addReaderToSubtree(address, requesterId, readerId);
	}

	@Override
	public void addWriterToSubtree(final String address, final String requesterId, final String writerId)
			throws NodeLockedException, NodeNotExistingException {
		tree.addWriterToSubtree(address, requesterId, writerId);
	}

	@Override
	public void removeReaderFromSubtree(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NodeLockedException {
		tree.removeReaderFromSubtree(address, requesterId, readerId);
	}

	@Override
	public void removeWriterFromSubtree(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NodeLockedException {
		tree.removeWriterFromSubtree(address, requesterId, writerId);
	}

	@Override
	public void addSubscriber(final String address, final String requesterId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		tree.addSubscriber(address, requesterId, subscriberId);
	}

	@Override
	public void removeSubscriber(final String address, final String requesterId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException, ParentSubscribedException {
		tree.removeSubscriber(address, requesterId, subscriberId);
	}

	@Override
	public List<String> getAccessibleAddressesOfType(final String address, final String requesterId,
			final String type) {
		// Argument order is adapted: the tree takes the type before the requester.
		return tree.getAccessibleAddressesOfType(address, type, requesterId);
	}

	@Override
	public String getPrettyPrint(final String address, final String requesterId) throws NoPermissionException,
			NodeNotExistingException, NodeLockedException {
		// With the line separator, each element after the first starts a new line indented by two
		// spaces per level.
		return serialize(address, requesterId, System.lineSeparator());
	}

	@Override
	public String getNextDataUpdateNotificationReceiver() {
		return tree.getNextDataUpdateNotificationReceiver();
	}

	@Override
	public KnowledgeChangeNotification pollNotificationsForSubscriberID(final String subscriberId) {
		// Polling empties the tree's queue for this subscriber, so a second call returns no
		// addresses until setValue queues new ones.
		final KnowledgeChangeNotification notification = new KnowledgeChangeNotification();
		notification.setDestinationId(subscriberId);
		// The tree returns an empty list, never null, when nothing is queued.
		notification.setChangedAddress(tree.pollNotificationsForSubscriberId(subscriberId));
		return notification;
	}

	@Override
	public void setStructureUpdateLogRoot(final String address) throws NodeNotExistingException {
		// AgentRegister points this at "/<myId>", so only structural changes in that subtree
		// advance the count its alive pings carry.
		tree.setStructureUpdateLogRoot(address);
	}

	@Override
	public long getStructureUpdateCount() {
		// Advanced only by node additions, removals and subtree loads below the log root; setValue
		// leaves it unchanged.
		return tree.getStructureUpdateCount();
	}

	@Override
	public void shutdown() {
		// The tree's shutdown only drops its locks; nodes, rights and queued notifications remain.
		tree.shutdown();
	}
}
