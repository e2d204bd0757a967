/*
 * Checks NodeTree without models. It covers address normalization and the deepest existing prefix,
 * read and write permissions per id, three serialization degrees, and the counting of structure
 * changes below a chosen log root.
 */
package org.ellenix.kor.nodetree;

import java.util.Collections;
import java.util.EnumSet;

import junit.framework.TestCase;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.kor.nodetree.INodeTree.SERIALIZATION_DEGREE;

public class TestNodeTree extends TestCase {

	private final NodeTree tree = new NodeTree(modelId -> null);

	public void testAddresses() throws Exception {
		// Doubled and trailing slashes are collapsed and a leading slash is added.
		assertEquals("/a/b", NodeTree.makeWellFormedAddress("a//b/"));
		assertEquals("/", NodeTree.makeWellFormedAddress(""));
		tree.addNode("/a", "", "system");
		tree.addNode("/a/b", "", "system");
		// The deepest existing prefix keeps the input's form, here without a leading slash; with
		// no match the root / comes back.
		assertEquals("a/b", tree.getAvailableSubAddress("a/b/c/d"));
		assertEquals("/", tree.getAvailableSubAddress("/x/a"));
		// The root isn't counted: /a and /a/b give 2.
		assertEquals(2, tree.numberOfNodes());
	}

	public void testPermissions() throws Exception {
		tree.addNode("/open", "", "system");
		tree.addReader("/open", "system", "*");
		// every id may add below a node readable by everybody
		tree.addNode("/open/mine", "1", "me");
		try {
			// Adding needs read permission on the parent, and only me may read /open/mine.
			tree.addNode("/open/mine/x", "", "other");
			fail("added below a node it may not read");
		} catch (NoPermissionException e) {
			// expected
		}
		try {
			tree.setValue("/open/mine", "other", "2");
			fail("wrote without permission");
		} catch (NoPermissionException e) {
			// expected
		}
		// me, the creator, grants write on its node to the id group.
		tree.addWriter("/open/mine", "me", "group");
		tree.setValue("/open/mine", "group", "2");
		// granting on a subtree changes only the nodes the requester may write
		tree.addReaderToSubtree("/open", "other", "other");
		// other gains read on /open but not on /open/mine, which system may not write.
		assertFalse(tree.isReadableBy("/open/mine", "other"));
		assertEquals("2", tree.getValue("/open/mine", "me"));
	}

	public void testSerializationDegrees() throws Exception {
		// The root element's name x is dropped: the subtree is stored under /a.
		tree.addSubtreeFromSerialized("/a", "system", "<x value=\"1\"><b value=\"2\"><c/></b></x>", true);
		final EnumSet<NodeTree.PROPERTY_LIST_SERIALIZATION> all = EnumSet.allOf(
				NodeTree.PROPERTY_LIST_SERIALIZATION.class);
		// NODE_WITH_VALUE gives the node and its value, no children.
		assertEquals("<a value=\"1\"></a>",
				tree.serializeSubtree("/a", "system", SERIALIZATION_DEGREE.NODE_WITH_VALUE, all, "", 0));
		// With the last argument 1 the output stops at b, while RECURSIVE with 0 below includes c.
		assertEquals("<a><b></b></a>",
				tree.serializeSubtree("/a", "system", SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES, all, "", 1));
		// The empty c is written as an open and close tag pair.
		assertEquals("<a value=\"1\"><b value=\"2\"><c></c></b></a>",
				tree.serializeSubtree("/a", "system", SERIALIZATION_DEGREE.RECURSIVE, all, "", 0));
	}

	public void testStructureUpdatesCountedBelowLogRoot() throws Exception {
		tree.addNode("/agent", "", "system");
		tree.setStructureUpdateLogRoot("/agent");
		tree.addNode("/other", "", "system");
		// Nodes outside the log root aren't counted.
		assertEquals(0, tree.getStructureUpdateCount());
		tree.addNode("/agent/a", "", "system");
		tree.removeSubtree("/agent/a", "system");
		// An add and a remove below /agent count as two updates.
		assertEquals(2, tree.getStructureUpdateCount());
		// Since count 1, only the later change is listed: the removal of /agent/a.
		assertEquals(Collections.singletonList("/agent/a"), tree.getStructureUpdateAddressesSinceCount(1));
	}
}
