package org.ellenix.kor.nodetree;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

public class TestStructureUpdateLogger extends TestCase {

	public void testChangeLogSinceId() {
		final StructureUpdateLogger log = new StructureUpdateLogger();
		// Nothing filed yet gives null, not an empty list.
		assertNull(log.getCurrentChangeLog());
		log.logChangedAddress("/b");
		log.newLogpointId(1);
		log.logChangedAddress("/c");
		log.logChangedAddress("/a");
		log.logChangedAddress("/a");
		log.newLogpointId(2);
		log.logChangedAddress("/d");
		// the current point is not filed yet
		assertEquals(Arrays.asList("/a", "/c"), log.getChangeLogSinceId(1));
		assertEquals(Collections.singletonList("/d"), log.getCurrentChangeLog());
		assertEquals(Collections.singletonList("/*"), log.getChangeLogSinceId(0));
		// points beyond the kept number are dropped: an old requester gets everything
		for (long id = 3; id <= StructureUpdateLogger.AMOUNT_OF_LOGPOINTS_TO_STORE + 5; id++) {
			log.logChangedAddress("/x");
			log.newLogpointId(id);
		}
		assertEquals(Collections.singletonList("/*"), log.getChangeLogSinceId(1));
	}
}
