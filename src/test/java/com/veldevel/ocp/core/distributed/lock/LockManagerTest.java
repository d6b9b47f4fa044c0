/*
 * Tests LockManager, whose locks for a key are rows in the metadb table distributed_lock. The
 * first test shows that one held handle keeps every other handle out, that unlocking deletes the
 * row and that executeWhileLocked either runs its supplier while holding the row or throws
 * LockNotAcquiredException. The second test shows that a hold time expires and that a
 * lock-at-least time keeps the key held after unlock. Rows are counted straight through the metadb
 * JdbcTemplate, not through the manager.
 */
package com.veldevel.ocp.core.distributed.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class LockManagerTest {

    @Autowired
    private LockManager lockManager;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void aHeldLockKeepsOthersOutUntilReleased() throws Exception {
        // Keys end in System.nanoTime, so no row from an earlier run matches.
        String key = LockKeys.globalKey("lock-test-" + System.nanoTime());
        // The second argument is the hold time in seconds; the next test shows a hold time of 1
        // running out after a 1.1 s sleep.
        Lock first = lockManager.obtain(key, 30);
        assertTrue(first.tryLock());
        assertEquals(1, rows(key));

        Lock second = lockManager.obtain(key, 30);
        // A second handle for the same key is refused even after waiting 200 ms, while the first
        // handle's row stays in place.
        assertFalse(second.tryLock(200, TimeUnit.MILLISECONDS));
        assertThrows(LockNotAcquiredException.class,
                () -> lockManager.executeWhileLocked(key, 100, 30, () -> "never"));

        first.unlock();
        assertEquals(0, rows(key));
        // The supplier sees exactly one row while it runs, and the row is gone once
        // executeWhileLocked returns.
        assertEquals("ran", lockManager.executeWhileLocked(key, 100, 30, () -> rows(key) == 1 ? "ran" : "unlocked"));
        assertEquals(0, rows(key));
    }

    @Test
    void anExpiredLockIsTakenOverAndLockAtLeastForOutlastsUnlock() throws Exception {
        String key = "lock-test-expiry-" + System.nanoTime();
        assertTrue(lockManager.obtain(key, 1).tryLock());
        // Before the 1 s hold time runs out, a new handle cannot take the key.
        assertFalse(lockManager.obtain(key, 1).tryLock());
        Thread.sleep(1100);
        // The third argument 2 keeps the key held for at least 2 s after locking: the immediate
        // tryLock after unlock fails, while a 3 s wait succeeds.
        Lock taker = lockManager.obtain(key, 30, 2);
        assertTrue(taker.tryLock());
        taker.unlock();
        assertFalse(lockManager.obtain(key, 30).tryLock());
        assertTrue(lockManager.obtain(key, 30).tryLock(3, TimeUnit.SECONDS));
    }

    /**
     * Counts the rows held for the key, 1 while locked and 0 once released.
     */
    private int rows(String key) {
        return metaJdbcTemplate.queryForObject("SELECT COUNT(*) FROM distributed_lock WHERE lock_key = ?",
                Integer.class, key);
    }
}
