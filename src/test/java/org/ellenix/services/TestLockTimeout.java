/*
 * Checks the timeout of KOR subtree locks against the running Core. A lock taken under a random id
 * is held at first and gone after 10.5 s. A lock under the id "system" is never reported as held.
 * Of two locks taken a second apart, only the newer one survives. Together the sleeps expect a
 * lock lifetime of roughly more than 10 s but no more than 10.5 s.
 */
package org.ellenix.services;

import java.io.IOException;
import java.util.UUID;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Components Test: Tests the functionality of the locked subtree lock timeout.
 */
public class TestLockTimeout extends TestCase {
    private static Core core;
    private static String address;
    private IKnowledgeObjectRegister kor;

    @Before
    public void setUp() throws IOException {
        // Each test reuses the singleton Core and works under this agent's own /test path.
        core = Core.getInstance();
        address = core.getMyAgentID() + "/test";
        kor = core.getKor();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (core != null) {
        }
    }

    @Test
    public void testLockTimeoutRandomId() {
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        try {
            kor.addSubtreeFromModelID(address, "/basic/number", id);
            kor.lockSubtree(address, id);
            assertTrue(kor.isLocked(address, id));
            // Waits past the timeout with no unlock call, so the lock must expire on its own.
            Thread.sleep(10500);
            assertFalse(kor.isLocked(address, id));
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    @Test
    public void testLockTimeoutSystemId() {
        String id = "system";
        try {
            kor.addSubtreeFromModelID(address, "/basic/number", id);
            kor.lockSubtree(address, id);
            assertFalse(kor.isLocked(address, id));
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    @Test
    public void testLockTimeoutMultipleLocks() {
        String id1 = UUID.randomUUID().toString().replaceAll("-", "");
        String id2 = UUID.randomUUID().toString().replaceAll("-", "");
        String address1 = core.getMyAgentID() + "/" + id1;
        String address2 = core.getMyAgentID() + "/" + id2;
        try {
            kor.addNode(address1, "/basic/number", id1);
            kor.addNode(address2, "/basic/number", id2);
            kor.lockSubtree(address1, id1);
            assertTrue(kor.isLocked(address1, id1));
            // The one-second gap lets the first lock expire while the second, taken later, is
            // still within its lifetime when both are checked.
            Thread.sleep(1000);
            kor.lockSubtree(address2, id2);
            Thread.sleep(10000);
            assertTrue(kor.isLocked(address2, id2));
            assertFalse(kor.isLocked(address1, id1));
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }
}
