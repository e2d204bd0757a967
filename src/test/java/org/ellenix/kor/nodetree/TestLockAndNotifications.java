/*
 * Checks NodeTree locks and subscriptions on the chain /a, /a/b, /a/b/c. system owns /a and lets
 * everyone read it and write its subtree, and holder owns the two lower nodes. A lock covers the
 * locked node's subtree: others can't write in it, lock above it or remove below it, and only the
 * holder can unlock it. A subscription on an ancestor collects the changes of nodes below it until
 * it is removed at the node where it was added.
 */
package org.ellenix.kor.nodetree;

import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentSubscribedException;

public class TestLockAndNotifications extends TestCase {

	/**
	 * The model lookup always returns null; these tests add plain nodes only.
	 */
	private final NodeTree tree = new NodeTree(modelId -> null);

	@Override
	protected void setUp() throws Exception {
		tree.addNode("/a", "", "system");
		tree.addReader("/a", "system", "*");
		tree.addNode("/a/b", "", "holder");
		tree.addNode("/a/b/c", "", "holder");
		// Granted after the lower nodes exist, so other's write to /a/b/c below fails on the lock
		// and not on permission.
		tree.addWriterToSubtree("/a", "system", "*");
	}

	public void testLocks() throws Exception {
		tree.lockSubtree("/a/b", "holder");
		// isLocked takes the asking id first; the lock on /a/b also covers its child for other.
		assertTrue(tree.isLocked("other", "/a/b/c"));
		// The holder still writes inside its own lock.
		tree.setValue("/a/b/c", "holder", "1");
		try {
			tree.setValue("/a/b/c", "other", "2");
			fail("wrote into a locked subtree");
		} catch (NodeLockedException e) {
			// expected
		}
		try {
			tree.lockSubtree("/a", "other");
			fail("locked above a lock");
		} catch (ChildLockedException e) {
			// expected
		}
		try {
			tree.removeSubtree("/a/b/c", "other");
			fail("removed below a lock");
		} catch (ParentLockedException e) {
			// expected
		}
		try {
			tree.unlockSubtree("/a/b", "other");
			fail("unlocked a foreign lock");
		} catch (NoPermissionException e) {
			// expected
		}
		tree.unlockSubtree("/a/b", "holder");
		assertFalse(tree.isLocked("other", "/a/b"));
		tree.lockSubtree("/a", "system");
		// A lock doesn't count as locked for its own holder.
		assertFalse(tree.isLocked("system", "/a"));
	}

	public void testNotificationsForSubscribersOfAncestors() throws Exception {
		tree.addSubscriber("/a", "sub", "sub");
		tree.setValue("/a/b/c", "holder", "1");
		tree.setValue("/a/b", "holder", "2");
		assertEquals("sub", tree.getNextDataUpdateNotificationReceiver());
		// Both changes come back for the subscriber on /a, in the order they were written.
		assertEquals(Arrays.asList("/a/b/c", "/a/b"), tree.pollNotificationsForSubscriberId("sub"));
		try {
			// The subscription was added on /a, so removing it at /a/b is refused.
			tree.removeSubscriber("/a/b", "sub", "sub");
			fail("removed an inherited subscription");
		} catch (ParentSubscribedException e) {
			// expected
		}
		tree.removeSubscriber("/a", "sub", "sub");
		tree.setValue("/a/b", "holder", "3");
		// After removal, writes no longer queue a notification.
		assertNull(tree.getNextDataUpdateNotificationReceiver());
	}
}
