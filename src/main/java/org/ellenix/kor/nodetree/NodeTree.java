/*
 * Holds an in-memory tree of named nodes addressed by slash paths, with a reader list, writer list
 * and subscriber list on each node and expiring locks kept in a map keyed by node address. Most
 * public operations resolve a node with node(), check locks through lockConflict and rights
 * through allowed, then act. Public methods that touch the tree are synchronized or delegate to
 * one that is, so nodes, locks, notifications and the structure counter change together. Subtrees
 * go out and come in as a small XML dialect parsed with regular expressions, where type attributes
 * pull in model XML from the model source, applied recursively. Additions and removals below the
 * log root advance a counter, and setValue queues the changed address for subscribers of the node
 * and its ancestors.
 */
package org.ellenix.kor.nodetree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.ParentSubscribedException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tree of nodes behind the KOR. Every node has a value (default ""), types (model ids), readers, writers and
 * subscribers.
 * <p>
 * Permission rules: "system" may do everything and takes no locks; "*" in a list stands for every id. Reading,
 * serializing, listing rights and subscribing need the requester among the readers of the node; setting the value,
 * granting or revoking rights, locking and removing need it among the writers. Lists are kept per node and are not
 * inherited. Adding (or replacing) a node needs read access to its parent, so every id may add below a node readable
 * by "*" (such as the root and the agent root "/&lt;agentId&gt;"). The creator becomes reader and writer of every node
 * it adds. The *ToSubtree/*FromSubtree calls change only the nodes the requester may write. Subscriptions cover the
 * node and everything below it; a subscriber may always remove its own subscription.
 * <p>
 * Locks are held by the requester id and expire after {@link #LOCK_TIMEOUT_MS}; the holder keeps full access inside.
 */
public class NodeTree implements INodeTree {

	private static final Logger LOGGER = LoggerFactory.getLogger(NodeTree.class);

	/** Lifetime of a lock in milliseconds. */
	public static final long LOCK_TIMEOUT_MS = 10250;

	/**
	 * Requester id that passes every rights check and never takes or meets a lock.
	 */
	private static final String SYSTEM = "system";
	/**
	 * Wildcard entry: an id list containing it admits every requester.
	 */
	private static final String EVERYONE = "*";

	/** Start or end tag (groups: slash, name, attributes, self-closing slash), processing instruction or comment. */
	private static final Pattern TAG = Pattern.compile(
			"<(/?)([^\\s/>]+)((?:\\s+[^\\s=/>]+\\s*=\\s*\"[^\"]*\")*)\\s*(/?)>|<\\?.*?\\?>|<!--.*?-->", Pattern.DOTALL);
	/**
	 * Only double-quoted attribute values are recognised; the value is unescaped by parse.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*\"([^\"]*)\"");
	/**
	 * Runs of non-slash characters, so repeated slashes never produce empty segments.
	 */
	private static final Pattern SEGMENT = Pattern.compile("[^/]+");

	/** Node properties that serializeSubtree may include. */
	public enum PROPERTY_LIST_SERIALIZATION {
		/**
		 * VALUE adds the value attribute and TYPE the type attribute; an empty set writes bare
		 * tags.
		 */
		VALUE, TYPE
	}

	/** One node of the tree. */
	private static final class Node {
		private final String name;
		private final Node parent;
		private String value = "";
		private final List<String> types = new ArrayList<String>();
		private final List<String> readers = new ArrayList<String>();
		private final List<String> writers = new ArrayList<String>();
		private final List<String> subscribers = new ArrayList<String>();
		/**
		 * LinkedHashMap keeps insertion order, which fixes the order of serialization and so the
		 * value of getSubtreeHash.
		 */
		private final Map<String, Node> children = new LinkedHashMap<String, Node>();

		Node(final String name, final Node parent, final String creator) {
			this.name = name;
			this.parent = parent;
			// The creator starts as the only reader and writer; nothing is inherited from the
			// parent.
			readers.add(creator);
			writers.add(creator);
		}

		String address() {
			if (parent == null) {
				return "/";
			}
			// Children of the root skip the parent part to avoid "//": root→a→b gives "/a" for a
			// and "/a" + "/b" = "/a/b" for b.
			return (parent.parent == null ? "" : parent.address()) + "/" + name;
		}
	}

	/** A parsed XML element. */
	private static final class Element {
		private final String name;
		private final Map<String, String> attributes = new LinkedHashMap<String, String>();
		/**
		 * Parsed in document order; the sentinel element built by parse has a null name.
		 */
		private final List<Element> children = new ArrayList<Element>();

		Element(final String name) {
			this.name = name;
		}
	}

	/**
	 * Holder id plus absolute expiry in epoch milliseconds.
	 */
	private record Lock(String holder, long expiry) {
	}

	/**
	 * Created with "*" as reader and writer; the constructor clears the writers so only "system"
	 * may write the root.
	 */
	private final Node root = new Node("", null, EVERYONE);
	/**
	 * Keyed by the well-formed address of the locked subtree's top node; at most one lock per
	 * address.
	 */
	private final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();
	private final IDataUpdateNotificationQueue notifications = new DataUpdateNotificationQueue();
	private final IStructureUpdateLogger structureLog = new StructureUpdateLogger();
	/**
	 * Consulted by build for each type attribute; null means the model does not exist.
	 */
	private final Function<String, String> modelSource;
	/**
	 * Null until setStructureUpdateLogRoot is called, and while null no change is logged or
	 * counted.
	 */
	private String structureLogRoot;
	/**
	 * Number of logged structural changes; also used as the log point id for each change.
	 */
	private long structureCount;

	/**
	 * @param modelSource
	 *            gives the XML of a model id, or null if there is no such model
	 */
	public NodeTree(final Function<String, String> modelSource) {
		this.modelSource = modelSource;
		// the root is readable by everybody (so every id may add top-level nodes) and writable by "system" only
		root.writers.clear();
	}

	/**
	 * Adds a missing leading "/", collapses "//" and drops a trailing "/" (except for the root).
	 */
	public static String makeWellFormedAddress(final String address) {
		// Example: "a//b/" gives "/a/b/" after collapsing, then "/a/b"; "" and "/" both give "/".
		String result = ("/" + address).replaceAll("/+", "/");
		if (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** The deepest existing node on the path of the address, as a literal prefix of it ("/" at least). */
	public synchronized String getAvailableSubAddress(final String address) {
		// Walks the input's segments while children match and remembers where the last matched
		// segment ended.
		Node node = root;
		int end = 0;
		final Matcher segment = SEGMENT.matcher(address);
		while (segment.find() && node.children.containsKey(segment.group())) {
			node = node.children.get(segment.group());
			end = segment.end();
		}
		// A prefix of the raw input, not rebuilt: "/a//b/c" with a and b present gives "/a//b".
		return end == 0 ? "/" : address.substring(0, end);
	}

	private static boolean isBelow(final String address, final String base) {
		// The appended "/" keeps "/a/bc" from counting as below "/a/b"; every address is below the
		// root "/".
		return address.equals(base) || address.startsWith(base.equals("/") ? "/" : base + "/");
	}

	private static boolean allowed(final List<String> ids, final String id) {
		return SYSTEM.equals(id) || ids.contains(id) || ids.contains(EVERYONE);
	}

	private Node node(final String address) throws NodeNotExistingException {
		Node node = root;
		// Empty pieces from the leading slash are skipped, so "" and "/" resolve to the root.
		for (String name : makeWellFormedAddress(address).split("/")) {
			if (!name.isEmpty()) {
				node = node.children.get(name);
				if (node == null) {
					throw new NodeNotExistingException("No node at " + address);
				}
			}
		}
		return node;
	}

	/**
	 * Finds the lock standing in the requester's way (a null requester meets every lock).
	 * 
	 * @return 0 none, 1 on the node, 2 on an ancestor, 3 on a descendant
	 */
	private int lockConflict(final String address, final String requesterId) {
		// Because "system" never holds a lock, this also means its calls ignore all locks.
		if (SYSTEM.equals(requesterId)) {
			return 0;
		}
		// Expired locks are dropped on each check, so they stop conflicting without any timer.
		dropExpiredLocks();
		int result = 0;
		for (Map.Entry<String, Lock> entry : locks.entrySet()) {
			// The requester's own locks never conflict, including ones on ancestors or
			// descendants.
			if (entry.getValue().holder().equals(requesterId)) {
				continue;
			}
			if (entry.getKey().equals(address)) {
				// A lock on the node itself wins at once, whatever else is held.
				return 1;
			} else if (isBelow(address, entry.getKey())) {
				// An ancestor lock overrides a descendant one found earlier, since the descendant
				// branch only sets 3 while nothing is found yet.
				result = 2;
			} else if (result == 0 && isBelow(entry.getKey(), address)) {
				// Example: "/a" locked by X and "/a/b/c" by Y, requester Z asking about "/a/b"
				// gets 2 in either map order.
				result = 3;
			}
		}
		return result;
	}

	private void dropExpiredLocks() {
		final long now = System.currentTimeMillis();
		// A lock whose expiry equals the current time still counts.
		locks.values().removeIf(lock -> lock.expiry() < now);
	}

	private void checkStructuralLocks(final String address, final String requesterId) throws NodeLockedException,
			ParentLockedException, ChildLockedException {
		// Used where the whole subtree is affected, so a descendant lock also blocks.
		switch (lockConflict(address, requesterId)) {
		case 1:
			throw new NodeLockedException(address + " is locked.");
		case 2:
			throw new ParentLockedException("A parent of " + address + " is locked.");
		case 3:
			throw new ChildLockedException("A child of " + address + " is locked.");
		default:
		}
	}

	/** The node, if neither it nor an ancestor is locked for the requester. */
	private Node unlocked(final String address, final String requesterId) throws NodeNotExistingException,
			NodeLockedException {
		final Node node = node(address);
		final int conflict = lockConflict(node.address(), requesterId);
		// Descendant locks (3) do not block a single-node read or write.
		if (conflict == 1 || conflict == 2) {
			throw new NodeLockedException(node.address() + " is locked.");
		}
		return node;
	}

	/** The node, if it is not locked for the requester and the requester may read (or write) it. */
	private Node access(final String address, final String requesterId, final boolean write)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// Locks are checked before rights, so a locked node reports NodeLockedException even to a
		// requester without access.
		final Node node = unlocked(address, requesterId);
		if (!allowed(write ? node.writers : node.readers, requesterId)) {
			throw new NoPermissionException(requesterId + " may not " + (write ? "write " : "read ") + address);
		}
		return node;
	}

	/** The parent of a node to be added, if the requester may add below it. */
	private Node parentForAdding(final String address, final String requesterId)
			throws ParentNotExistingException, NoPermissionException {
		// Expects a well-formed address; both callers normalise it first.
		if (address.equals("/")) {
			throw new NoPermissionException("The root cannot be replaced.");
		}
		final Node parent;
		try {
			// For "/a" the parent part is "", which node() resolves to the root.
			parent = node(address.substring(0, address.lastIndexOf('/')));
		} catch (NodeNotExistingException e) {
			throw new ParentNotExistingException("No parent for " + address);
		}
		// Adding needs read access to the parent, not write access.
		if (!allowed(parent.readers, requesterId)) {
			throw new NoPermissionException(requesterId + " may not add below " + parent.address());
		}
		return parent;
	}

	@Override
	public synchronized int numberOfNodes() {
		// The root itself is not counted.
		return count(root) - 1;
	}

	private int count(final Node node) {
		int result = 1;
		for (Node child : node.children.values()) {
			result += count(child);
		}
		return result;
	}

	@Override
	public synchronized void lockSubtree(final String address, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		final Node node = node(address);
		// Rights are checked before locks, so a non-writer gets NoPermissionException even on a
		// locked node.
		if (!allowed(node.writers, requesterId)) {
			throw new NoPermissionException(requesterId + " may not lock " + address);
		}
		if (!SYSTEM.equals(requesterId)) {
			// Only locks of other ids conflict: the holder may lock again (and so renew its lock).
			checkStructuralLocks(node.address(), requesterId);
			// Replaces any earlier lock of the same holder at this address, renewing its expiry by
			// LOCK_TIMEOUT_MS.
			locks.put(node.address(), new Lock(requesterId, System.currentTimeMillis() + LOCK_TIMEOUT_MS));
		}
	}

	@Override
	public void lockSubtreeBlocking(final String address, final String requesterId, final long timeout)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException, ChildLockedException,
			ParentLockedException {
		// The timeout is compared with System.nanoTime, so it is in nanoseconds.
		final long end = System.nanoTime() + timeout;
		while (true) {
			try {
				// Each attempt enters the synchronized lockSubtree on its own, and this method
				// holds no monitor while sleeping, so other threads can release locks meanwhile.
				lockSubtree(address, requesterId);
				return;
			} catch (NodeLockedException | ChildLockedException | ParentLockedException e) {
				// Only lock conflicts are retried; NoPermissionException and
				// NodeNotExistingException leave on the first attempt.
				if (System.nanoTime() >= end) {
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored and the last lock exception is thrown instead
					// of an InterruptedException.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	@Override
	public synchronized void unlockSubtree(final String address, final String requesterId)
			throws ParentLockedException, NoPermissionException, NodeNotExistingException {
		final String wellFormed = node(address).address();
		// A null requester meets every lock, so an ancestor lock is found whoever holds it.
		final int conflict = lockConflict(wellFormed, null);
		final Lock lock = locks.get(wellFormed);
		if (lock == null) {
			// With no lock on the node and no ancestor lock the call does nothing, even when
			// descendants are locked.
			if (conflict == 2) {
				throw new ParentLockedException("A parent of " + address + " is locked.");
			}
		} else if (!lock.holder().equals(requesterId) && !SYSTEM.equals(requesterId)) {
			throw new NoPermissionException(address + " is locked by another id.");
		} else {
			locks.remove(wellFormed);
		}
	}

	/** Locks the subtree for everybody but "system" until the lock expires. */
	@Override
	public synchronized void lockTimeOutSubtree(final String address) throws ParentLockedException,
			NoPermissionException, NodeNotExistingException {
		final String wellFormed = node(address).address();
		// Fails if any lock sits on the node, an ancestor or a descendant.
		if (lockConflict(wellFormed, null) != 0) {
			throw new ParentLockedException("Some node at or around " + address + " is locked.");
		}
		locks.put(wellFormed, new Lock("", System.currentTimeMillis() + LOCK_TIMEOUT_MS));
	}

	@Override
	public synchronized int getSubtreeHash(final String address) throws NodeNotExistingException {
		final StringBuilder out = new StringBuilder();
		// Serialized as "system" with values, types and unlimited depth, so rights do not change
		// the hash; child insertion order does.
		serialize(node(address), out, SYSTEM, true, true, Integer.MAX_VALUE, "", 0);
		return out.toString().hashCode();
	}

	@Override
	public synchronized void addNode(final String address, final String value, final String requesterId)
			throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException,
			ParentNotExistingException {
		final String wellFormed = makeWellFormedAddress(address);
		// Parent existence and read right are checked before the duplicate check, so an unreadable
		// parent reports NoPermissionException even if the node exists.
		final Node parent = parentForAdding(wellFormed, requesterId);
		final String name = wellFormed.substring(wellFormed.lastIndexOf('/') + 1);
		if (parent.children.containsKey(name)) {
			throw new NodeAlreadyExistingException(wellFormed + " exists already.");
		}
		// Any conflict, ancestor locks included, is reported as NodeLockedException here rather
		// than ParentLockedException.
		if (lockConflict(wellFormed, requesterId) != 0) {
			throw new NodeLockedException(wellFormed + " is locked.");
		}
		final Node node = new Node(name, parent, requesterId);
		node.value = value;
		parent.children.put(name, node);
		// Counted only if the address lies below the log root.
		logStructureUpdate(wellFormed);
	}

	@Override
	public void addNode(final String address, final List<String> values, final String requesterId)
			throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException,
			ParentNotExistingException {
		// The values become one string: ["1", "2"] is stored as "1/2".
		addNode(address, String.join("/", values), requesterId);
	}

	@Override
	public synchronized void removeSubtree(final String address, final String requesterId)
			throws NodeLockedException, ChildLockedException, NoPermissionException, NodeNotExistingException,
			ParentLockedException {
		final Node node = node(address);
		// The root has no parent and cannot be removed.
		if (node.parent == null || !allowed(node.writers, requesterId)) {
			throw new NoPermissionException(requesterId + " may not remove " + address);
		}
		final String wellFormed = node.address();
		// A lock held by another id on the node, above it or below it blocks removal.
		checkStructuralLocks(wellFormed, requesterId);
		// Locks inside the removed subtree, the requester's own included, are dropped so they
		// cannot block a later node at the same address.
		locks.keySet().removeIf(locked -> isBelow(locked, wellFormed));
		node.parent.children.remove(node.name);
		logStructureUpdate(wellFormed);
	}

	@Override
	public synchronized String serializeSubtree(final String address, final String requesterId,
			final SERIALIZATION_DEGREE degree, final EnumSet<PROPERTY_LIST_SERIALIZATION> properties,
			final String separator, final int depth) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		// Read access is checked only for the starting node; serialize checks each child.
		final Node node = access(address, requesterId, false);
		final boolean values = properties.contains(PROPERTY_LIST_SERIALIZATION.VALUE)
				&& degree != SERIALIZATION_DEGREE.NODE_WITHOUT_VALUE
				&& degree != SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES;
		// The degree's ordinal indexes this table: 0 writes the node without children, 1 adds
		// direct children, Integer.MAX_VALUE all descendants, and the last slot passes the
		// caller's depth through.
		final int[] depths = {0, 0, 1, Integer.MAX_VALUE, depth};
		final StringBuilder out = new StringBuilder();
		serialize(node, out, requesterId, values, properties.contains(PROPERTY_LIST_SERIALIZATION.TYPE),
				depths[degree.ordinal()], separator, 0);
		return out.toString();
	}

	/**
	 * Writes the node as {@code <name type=".." value="..">children</name>} (the root as its children only),
	 * leaving out children the requester may not read. A non-empty separator starts each line, indented by level.
	 */
	private void serialize(final Node node, final StringBuilder out, final String requesterId, final boolean values,
			final boolean types, final int depth, final String separator, final int level) {
		// The root writes no tag of its own, so serializing it yields its children side by side.
		final boolean tag = node.parent != null;
		final String indent = separator.isEmpty() ? "" : separator + "  ".repeat(level);
		if (tag) {
			// The first element of the output gets no separator, so pretty output does not start
			// with a line break.
			out.append(out.length() > 0 ? indent : "").append('<').append(node.name);
			if (types && !node.types.isEmpty()) {
				out.append(" type=\"").append(escape(String.join(" ", node.types))).append('"');
			}
			if (values && !node.value.isEmpty()) {
				out.append(" value=\"").append(escape(node.value)).append('"');
			}
			out.append('>');
		}
		final int before = out.length();
		if (depth > 0) {
			for (Node child : node.children.values()) {
				// An unreadable child is left out together with everything below it, even readable
				// descendants.
				if (allowed(child.readers, requesterId)) {
					serialize(child, out, requesterId, values, types, depth - 1, separator, tag ? level + 1 : level);
				}
			}
		}
		if (tag) {
			// A separator is written before the end tag only if children were written. With "\n",
			// a holding b gives "<a>\n  <b></b>\n</a>".
			out.append(out.length() > before ? indent : "").append("</").append(node.name).append('>');
		}
	}

	private static String escape(final String text) {
		// "&" is replaced first so the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(final String text) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&");
	}

	/** Parses the elements of the XML (a forest is allowed); text between tags is ignored. */
	private static List<Element> parse(final String xml) throws RequiredDataMissingException {
		final Deque<Element> open = new ArrayDeque<Element>();
		// Sentinel holding the top-level elements; it must be the only entry left at the end.
		open.push(new Element(null));
		// A null document parses as an empty one, giving an empty list.
		final Matcher tag = TAG.matcher(xml == null ? "" : xml);
		while (tag.find()) {
			if (tag.group(2) == null) {
				// Processing instructions and comments match without a tag name and are skipped.
				continue;
			}
			if (tag.group(1).isEmpty()) {
				final Element element = new Element(tag.group(2));
				final Matcher attribute = ATTRIBUTE.matcher(tag.group(3));
				while (attribute.find()) {
					element.attributes.put(attribute.group(1), unescape(attribute.group(2)));
				}
				open.peek().children.add(element);
				// Self-closing elements are not pushed, so they need no end tag.
				if (tag.group(4).isEmpty()) {
					open.push(element);
				}
			} else if (open.size() < 2 || !open.pop().name.equals(tag.group(2))) {
				throw new RequiredDataMissingException("Unexpected end tag " + tag.group());
			}
		}
		if (open.size() != 1) {
			throw new RequiredDataMissingException("Unclosed element " + open.peek().name);
		}
		// May hold zero, one or many elements; callers decide how many they accept.
		return open.peek().children;
	}

	/**
	 * Applies the element to the node: its types (each one a model whose structure is applied first), its value and
	 * its children (new ones created for the requester).
	 */
	private void build(final Element element, final Node node, final String requesterId, final Set<String> expanding)
			throws RequiredDataMissingException {
		// Types are whitespace-separated and normalised, so "basic/number" and "/basic/number"
		// name the same model.
		final String typeList = element.attributes.getOrDefault("type", "").trim();
		for (String type : typeList.isEmpty() ? new String[0] : typeList.split("\\s+")) {
			type = makeWellFormedAddress(type);
			if (!node.types.contains(type)) {
				node.types.add(type);
			}
			// A type already being expanded further up the current path is recorded but not
			// expanded again, which stops a model that refers to itself from recursing forever.
			if (expanding.add(type)) {
				// A missing model (null) parses to an empty list and fails the size check below.
				final List<Element> model = parse(modelSource.apply(type));
				if (model.size() != 1) {
					throw new RequiredDataMissingException("No usable model " + type);
				}
				// The model's root tag name is ignored; its attributes and children apply to this
				// node before the element's own value and children, which can therefore override
				// the model.
				build(model.get(0), node, requesterId, expanding);
				// Removed after use so the same model may be expanded again elsewhere, e.g. in a
				// sibling.
				expanding.remove(type);
			}
		}
		if (element.attributes.containsKey("value")) {
			// Without a value attribute the node keeps its current value, which on a new node is
			// empty.
			node.value = element.attributes.get("value");
		}
		for (Element childElement : element.children) {
			Node child = node.children.get(childElement.name);
			// Children are matched by name: an existing child is merged into, a missing one is
			// created with the requester as its only reader and writer.
			if (child == null) {
				child = new Node(childElement.name, node, requesterId);
				node.children.put(child.name, child);
			}
			build(childElement, child, requesterId, expanding);
		}
	}

	/**
	 * Adds the one root element of the XML at the address (its tag name is not used); with overwrite an existing
	 * subtree there is replaced, else the element is merged into it. Types name models whose structure is added.
	 */
	@Override
	public synchronized void addSubtreeFromSerialized(final String address, final String requesterId,
			final String serialized, final boolean overwrite) throws ParentNotExistingException, NodeLockedException,
			NoPermissionException, RequiredDataMissingException, NodeNotExistingException, ChildLockedException,
			ParentLockedException {
		final String wellFormed = makeWellFormedAddress(address);
		// Parsed before any rights or lock check, so malformed XML fails without touching the
		// tree.
		final List<Element> elements = parse(serialized);
		if (elements.size() != 1) {
			throw new RequiredDataMissingException("Expected one root element, got " + elements.size());
		}
		final Node parent = parentForAdding(wellFormed, requesterId);
		checkStructuralLocks(wellFormed, requesterId);
		final String name = wellFormed.substring(wellFormed.lastIndexOf('/') + 1);
		final Node old = parent.children.get(name);
		// With overwrite a new node is built while detached and only attached afterwards, so a
		// failing build leaves the tree unchanged. A merge writes into the existing node as it
		// goes, so changes made before a failure stay.
		final Node node = (old == null || overwrite) ? new Node(name, parent, requesterId) : old;
		build(elements.get(0), node, requesterId, new HashSet<String>());
		if (node != old) {
			// Locks on the replaced subtree are dropped along with it.
			locks.keySet().removeIf(locked -> isBelow(locked, wellFormed));
			parent.children.put(name, node);
		}
		logStructureUpdate(wellFormed);
	}

	@Override
	public synchronized String getNextDataUpdateNotificationReceiver() {
		final Iterator<String> receivers = notifications.getReceivers().iterator();
		// Returns null when no receiver has anything queued.
		return receivers.hasNext() ? receivers.next() : null;
	}

	@Override
	public synchronized List<String> pollNotificationsForSubscriberId(final String subscriberId) {
		final List<String> addresses = notifications.getAddressList(subscriberId);
		// The queue entry for the subscriber is removed after reading, so each address is handed
		// out once.
		notifications.remove(subscriberId);
		// An empty list, never null, when nothing was queued.
		return addresses == null ? new LinkedList<String>() : addresses;
	}

	@Override
	public synchronized void setStructureUpdateLogRoot(final String address) throws NodeNotExistingException {
		// Stored in well-formed form so isBelow compares like with like; a missing node throws and
		// keeps the old root.
		structureLogRoot = node(address).address();
	}

	@Override
	public synchronized String getStructureUpdateLogRoot() {
		return structureLogRoot;
	}

	@Override
	public synchronized long getStructureUpdateCount() {
		return structureCount;
	}

	@Override
	public synchronized List<String> getCurrentStructureUpdateAddresses() {
		final List<String> addresses = structureLog.getCurrentChangeLog();
		// An empty list, never null, when the log has nothing current.
		return addresses == null ? new LinkedList<String>() : addresses;
	}

	@Override
	public synchronized List<String> getStructureUpdateAddressesSinceCount(final long logPoint) {
		return structureLog.getChangeLogSinceId(logPoint);
	}

	/** Logs the address if it lies below the log root; each logged change files a new log point. */
	@Override
	public synchronized void logStructureUpdate(final String address) {
		final String wellFormed = makeWellFormedAddress(address);
		// Changes outside the log root, or any before it is set, are not logged and do not advance
		// the counter.
		if (structureLogRoot != null && isBelow(wellFormed, structureLogRoot)) {
			structureLog.logChangedAddress(wellFormed);
			// The counter is advanced before the log point id is filed, so the first logged change
			// is point 1.
			structureLog.newLogpointId(++structureCount);
		}
	}

	@Override
	public synchronized List<String> getTypes(final String address, final String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// A copy, so callers cannot change the node's list.
		return new ArrayList<String>(access(address, requesterId, false).types);
	}

	@Override
	public synchronized List<String> getAccessibleAddressesOfType(final String address, final String type,
			final String requesterId) {
		final List<String> result = new ArrayList<String>();
		try {
			// Normalising the type matches the form build stores, so "basic/number" finds
			// "/basic/number".
			collectOfType(node(address), makeWellFormedAddress(type), requesterId, result);
		} catch (NodeNotExistingException e) {
			LOGGER.debug("No node at {} to search for type {}.", address, type);
		}
		return result;
	}

	private void collectOfType(final Node node, final String type, final String requesterId,
			final List<String> result) {
		// Locks are not checked here, and an unreadable node is skipped but its descendants are
		// still searched.
		if (node.types.contains(type) && allowed(node.readers, requesterId)) {
			result.add(node.address());
		}
		for (Node child : node.children.values()) {
			collectOfType(child, type, requesterId, result);
		}
	}

	@Override
	public synchronized void addType(final String address, final String type, final String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final Node node = access(address, requesterId, true);
		// Needs write access; a type already present is not added twice.
		if (!node.types.contains(makeWellFormedAddress(type))) {
			node.types.add(makeWellFormedAddress(type));
		}
	}

	/** Adds the type to the node and every node below it that one of the ids may write. */
	@Override
	public synchronized void addType(final String address, final String type, final List<String> requesterIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// Neither locks nor rights raise an exception here; a node gets the type if any listed id
		// may write it.
		final List<Node> pending = new ArrayList<Node>(Collections.singletonList(node(address)));
		while (!pending.isEmpty()) {
			// Taken from the end of the list, so the walk is depth-first in no fixed child order.
			final Node node = pending.remove(pending.size() - 1);
			pending.addAll(node.children.values());
			for (String id : requesterIds) {
				if (allowed(node.writers, id) && !node.types.contains(makeWellFormedAddress(type))) {
					node.types.add(makeWellFormedAddress(type));
				}
			}
		}
	}

	/**
	 * Adds or removes the ids in one rights list of the node (or of every node of its subtree the requester may
	 * write).
	 */
	private void changeRights(final Node node, final String requesterId, final List<String> ids,
			final Function<Node, List<String>> rights, final boolean add, final boolean subtree) {
		final List<Node> pending = new ArrayList<Node>(Collections.singletonList(node));
		while (!pending.isEmpty()) {
			final Node next = pending.remove(pending.size() - 1);
			if (subtree) {
				pending.addAll(next.children.values());
			}
			// Each node is checked before its own list changes, so removing the requester from
			// writers over a subtree still reaches every node it could write at the start.
			if (allowed(next.writers, requesterId)) {
				for (String id : ids) {
					// Remove then add moves an existing id to the end and never duplicates it.
					rights.apply(next).remove(id);
					if (add) {
						rights.apply(next).add(id);
					}
				}
			}
		}
	}

	@Override
	public synchronized boolean isReadableBy(final String address, final String readerId)
			throws NodeNotExistingException, NodeLockedException {
		// No lock or requester check; answers for any id.
		return allowed(node(address).readers, readerId);
	}

	@Override
	public synchronized List<String> getReaders(final String address, final String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return new ArrayList<String>(access(address, requesterId, false).readers);
	}

	@Override
	public void addReader(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		addReader(address, requesterId, Collections.singletonList(readerId));
	}

	@Override
	public synchronized void addReader(final String address, final String requesterId, final List<String> readerIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		changeRights(access(address, requesterId, true), requesterId, readerIds, node -> node.readers, true, false);
	}

	@Override
	public void removeReader(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		removeReader(address, requesterId, Collections.singletonList(readerId));
	}

	@Override
	public synchronized void removeReader(final String address, final String requesterId,
			final List<String> readerIds) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		changeRights(access(address, requesterId, true), requesterId, readerIds, node -> node.readers, false, false);
	}

	@Override
	public synchronized boolean isWritableBy(final String address, final String writerId,
			final String requesterId) throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// The requester needs read access, not write access, to ask.
		return allowed(access(address, requesterId, false).writers, writerId);
	}

	@Override
	public synchronized List<String> getWriters(final String address, final String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return new ArrayList<String>(access(address, requesterId, false).writers);
	}

	@Override
	public void addWriter(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		addWriter(address, requesterId, Collections.singletonList(writerId));
	}

	@Override
	public synchronized void addWriter(final String address, final String requesterId, final List<String> writerIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		changeRights(access(address, requesterId, true), requesterId, writerIds, node -> node.writers, true, false);
	}

	@Override
	public void removeWriter(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		removeWriter(address, requesterId, Collections.singletonList(writerId));
	}

	@Override
	public synchronized void removeWriter(final String address, final String requesterId,
			final List<String> writerIds) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		changeRights(access(address, requesterId, true), requesterId, writerIds, node -> node.writers, false, false);
	}

	/** True if the subscriber is subscribed to the node or one of its ancestors. */
	@Override
	public synchronized boolean isSubscribedBy(final String address, final String subscriberId,
			final String requesterId) throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// Access is checked only on the starting node; ancestors are then examined without further
		// checks.
		for (Node node = access(address, requesterId, false); node != null; node = node.parent) {
			if (node.subscribers.contains(subscriberId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized List<String> getSubscribers(final String address, final String requesterId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return new ArrayList<String>(access(address, requesterId, false).subscribers);
	}

	/** The requester and the subscriber must both be readers of the node. */
	@Override
	public synchronized void addSubscriber(final String address, final String requesterId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final Node node = access(address, requesterId, false);
		// A subscriber that could not read the node is refused even when the requester may.
		if (!allowed(node.readers, subscriberId)) {
			throw new NoPermissionException(subscriberId + " may not read " + address);
		}
		if (!node.subscribers.contains(subscriberId)) {
			node.subscribers.add(subscriberId);
		}
	}

	@Override
	public synchronized void addSubscriber(final String address, final String requesterId,
			final List<String> subscriberIds) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		for (String subscriberId : subscriberIds) {
			addSubscriber(address, requesterId, subscriberId);
		}
	}

	@Override
	public synchronized void removeSubscriber(final String address, final String requesterId,
			final String subscriberId) throws NodeNotExistingException, NoPermissionException, NodeLockedException,
			ParentSubscribedException {
		final Node node = unlocked(address, requesterId);
		// A subscriber may always remove itself; anyone else needs write access.
		if (!subscriberId.equals(requesterId) && !allowed(node.writers, requesterId)) {
			throw new NoPermissionException(requesterId + " may not unsubscribe " + subscriberId);
		}
		// If the subscriber was not on this node but is on an ancestor, ParentSubscribedException
		// tells the caller the subscription lives higher up; if it is nowhere, nothing happens.
		if (!node.subscribers.remove(subscriberId)) {
			for (Node parent = node.parent; parent != null; parent = parent.parent) {
				if (parent.subscribers.contains(subscriberId)) {
					throw new ParentSubscribedException(subscriberId + " is subscribed to " + parent.address());
				}
			}
		}
	}

	@Override
	public synchronized void removeSubscriber(final String address, final String requesterId,
			final List<String> subscriberIds) throws NodeNotExistingException, NoPermissionException,
			NodeLockedException, ParentSubscribedException {
		for (String subscriberId : subscriberIds) {
			removeSubscriber(address, requesterId, subscriberId);
		}
	}

	@Override
	public synchronized void addReaderToSubtree(final String address, final String requesterId,
			final List<String> readerIds) throws NodeNotExistingException, NodeLockedException {
		// Locks are checked for the start node and its ancestors only; descendant locks do not
		// block.
		changeRights(unlocked(address, requesterId), requesterId, readerIds, node -> node.readers, true, true);
	}

	@Override
	public void addReaderToSubtree(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NodeLockedException {
		addReaderToSubtree(address, requesterId, Collections.singletonList(readerId));
	}

	@Override
	public void addWriterToSubtree(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NodeLockedException {
		addWriterToSubtree(address, requesterId, Collections.singletonList(writerId));
	}

	@Override
	public synchronized void addWriterToSubtree(final String address, final String requesterId,
			final List<String> writerIds) throws NodeNotExistingException, NodeLockedException {
		changeRights(unlocked(address, requesterId), requesterId, writerIds, node -> node.writers, true, true);
	}

	@Override
	public void removeReaderFromSubtree(final String address, final String requesterId, final String readerId)
			throws NodeNotExistingException, NodeLockedException {
		removeReaderFromSubtree(address, requesterId, Collections.singletonList(readerId));
	}

	@Override
	public synchronized void removeReaderFromSubtree(final String address, final String requesterId,
			final List<String> readerIds) throws NodeNotExistingException, NodeLockedException {
		changeRights(unlocked(address, requesterId), requesterId, readerIds, node -> node.readers, false, true);
	}

	@Override
	public void removeWriterFromSubtree(final String address, final String requesterId, final String writerId)
			throws NodeNotExistingException, NodeLockedException {
		removeWriterFromSubtree(address, requesterId, Collections.singletonList(writerId));
	}

	@Override
	public synchronized void removeWriterFromSubtree(final String address, final String requesterId,
			final List<String> writerIds) throws NodeNotExistingException, NodeLockedException {
		changeRights(unlocked(address, requesterId), requesterId, writerIds, node -> node.writers, false, true);
	}

	@Override
	public void removeSubscriberFromSubtree(final String address, final String requesterId, final String subscriberId)
			throws NodeNotExistingException, NodeLockedException {
		removeSubscriberFromSubtree(address, requesterId, Collections.singletonList(subscriberId));
	}

	@Override
	public synchronized void removeSubscriberFromSubtree(final String address, final String requesterId,
			final List<String> subscriberIds) throws NodeNotExistingException, NodeLockedException {
		// Needs write access on each node, unlike removeSubscriber, which lets a subscriber remove
		// itself.
		changeRights(unlocked(address, requesterId), requesterId, subscriberIds, node -> node.subscribers, false, true);
	}

	@Override
	public synchronized String getValue(final String address, final String requesterId) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException {
		return access(address, requesterId, false).value;
	}

	/** Sets the value and queues the node's address for the subscribers of the node and of its ancestors. */
	@Override
	public synchronized void setValue(final String address, final String requesterId, final String value)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException {
		final Node node = access(address, requesterId, true);
		node.value = value;
		// Walks from the changed node up to the root, and every subscriber found on the way is
		// queued the changed node's address, not its own node's.
		for (Node subscribed = node; subscribed != null; subscribed = subscribed.parent) {
			for (String subscriberId : subscribed.subscribers) {
				notifications.add(subscriberId, node.address());
			}
		}
	}

	/** True if the node or one of its ancestors is locked by anybody (a "system" lock is never taken). */
	@Override
	public synchronized boolean isLocked(final String requesterId, final String address)
			throws NoPermissionException, NodeNotExistingException {
		// Checked with a null requester, so the caller's own locks count too; descendant locks do
		// not.
		final int conflict = lockConflict(node(address).address(), null);
		return conflict == 1 || conflict == 2;
	}

	@Override
	public synchronized String getCurrentLockOverview() {
		// Expired locks are dropped first so the count shows only live locks.
		dropExpiredLocks();
		final StringBuilder overview = new StringBuilder("Locked subtrees: " + locks.size());
		for (Map.Entry<String, Lock> entry : locks.entrySet()) {
			overview.append(System.lineSeparator()).append(entry.getKey()).append(" by ")
					.append(entry.getValue().holder());
		}
		return overview.toString();
	}

	/** Drops all locks. */
	@Override
	public synchronized void shutdown() {
		// Only locks are cleared; nodes, rights, subscriptions and queued notifications stay.
		locks.clear();
	}
}
