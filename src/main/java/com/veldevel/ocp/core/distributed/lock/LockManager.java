/*
 * obtain only builds a JdbcLock; no row is touched until one of its lock methods runs. Each
 * attempt to take the lock first inserts the row, and if that inserts nothing it takes over a row
 * whose expire_at has passed. The waiting methods repeat that attempt every 100 ms. unlock deletes
 * the row or, inside the lockAtLeastFor window, moves its expiry to the end of that window.
 * executeWhileLocked puts an action between a timed tryLock and unlock.
 */
package com.veldevel.ocp.core.distributed.lock;

import com.veldevel.ocp.core.distributed.server.LocalServer;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Named locks kept as rows of the metadb table distributed_lock, so they hold across all instances
 * that share the metadb. A lock expires lockAtMostFor seconds after it was taken, so a holder that
 * dies frees it at the latest then. Locks are not reentrant.
 */
@Slf4j
@Primary
@Component("lockManager")
public class LockManager {

    /**
     * The pause between attempts in the waiting lock methods.
     */
    private static final long RETRY_INTERVAL_MILLIS = 100;

    private final JdbcTemplate jdbcTemplate;
    /**
     * The prefix of every owner value, so a row shows which instance holds it.
     */
    private final String serverId;

    @Autowired
    public LockManager(@Qualifier("metaJdbcTemplate") JdbcTemplate jdbcTemplate, LocalServer localServer) {
        this.jdbcTemplate = jdbcTemplate;
        this.serverId = localServer.getId();
    }

    public Lock obtain(String key, int lockAtMostFor) {
        // With lockAtLeastFor 0, keepUntil equals lockedAt, so unlock deletes the row at once.
        return obtain(key, lockAtMostFor, 0);
    }

    /**
     * @param lockAtMostFor seconds after which the lock expires even if not released
     * @param lockAtLeastFor seconds since taking during which an unlock still keeps the lock
     */
    public Lock obtain(String key, int lockAtMostFor, int lockAtLeastFor) {
        return new JdbcLock(key, lockAtMostFor, lockAtLeastFor);
    }

    /**
     * Runs the action under the lock, waiting at most waitMillis for it.
     *
     * @throws LockNotAcquiredException when the lock stays held by another owner
     */
    public <T> T executeWhileLocked(String key, long waitMillis, int lockAtMostFor, Supplier<T> action) {
        // Each call builds its own JdbcLock, so the owner set by tryLock stays local to this call.
        Lock lock = obtain(key, lockAtMostFor);
        try {
            if (!lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                throw new LockNotAcquiredException("Acquire lock timeout, key=" + key);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared before wrapping it in the
            // unchecked LockException.
            Thread.currentThread().interrupt();
            throw new LockException("Interrupted while waiting for lock, key=" + key, e);
        }
        try {
            return action.get();
        } finally {
            // Reached only after tryLock succeeded, so owner is set and unlock does not throw
            // IllegalMonitorStateException.
            lock.unlock();
        }
    }

    private class JdbcLock implements Lock {
        private final String key;
        private final int lockAtMostFor;
        private final int lockAtLeastFor;
        /**
         * Null while this object holds nothing; unlock checks it and clears it again.
         */
        private String owner;
        private Instant lockedAt;

        JdbcLock(String key, int lockAtMostFor, int lockAtLeastFor) {
            this.key = key;
            this.lockAtMostFor = lockAtMostFor;
            this.lockAtLeastFor = lockAtLeastFor;
        }

        @Override
        public boolean tryLock() {
            // A new owner for each attempt, so two JdbcLock objects on the same server are
            // different owners, and neither can take the other's lock.
            String newOwner = serverId + "/" + UUID.randomUUID();
            Instant now = Instant.now();
            Timestamp expireAt = Timestamp.from(now.plusSeconds(lockAtMostFor));
            // rows is 1 when the insert took the free key and 0 when it was ignored, for instance
            // because a row for the key already exists.
            int rows = jdbcTemplate.update("INSERT IGNORE INTO distributed_lock (lock_key, owner, locked_at, expire_at) "
                    + "VALUES (?, ?, ?, ?)", key, newOwner, Timestamp.from(now), expireAt);
            // Example: taken at 10:00:00 with lockAtMostFor 60, the row expires at 10:01:00. An
            // attempt at 10:00:30 updates nothing and returns false, while one at 10:01:00 or
            // later takes the lock over.
            if (rows == 0) {
                // taken over only once the holder's time is up
                rows = jdbcTemplate.update("UPDATE distributed_lock SET owner = ?, locked_at = ?, expire_at = ? "
                        + "WHERE lock_key = ? AND expire_at <= ?", newOwner, Timestamp.from(now), expireAt, key,
                        Timestamp.from(now));
            }
            if (rows == 0) {
                return false;
            }
            owner = newOwner;
            lockedAt = now;
            log.debug("Lock acquired, key={}, owner={}", key, owner);
            return true;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            // The deadline uses nanoTime, so wall clock changes do not shift it. With 250 ms the
            // attempts run at about 0, 100, 200 and 250 ms, and then false is returned.
            long deadline = System.nanoTime() + unit.toNanos(time);
            while (!tryLock()) {
                long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remainingMillis <= 0) {
                    return false;
                }
                // Capping the sleep at the remaining time gives one last attempt near the deadline
                // without sleeping past it.
                Thread.sleep(Math.min(RETRY_INTERVAL_MILLIS, remainingMillis));
            }
            return true;
        }

        @Override
        public void lock() {
            // Waits without limit. An interrupt becomes a LockException with the flag restored,
            // because lock() cannot throw InterruptedException.
            while (!tryLock()) {
                try {
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new LockException("Interrupted while waiting for lock, key=" + key, e);
                }
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            while (!tryLock()) {
                Thread.sleep(RETRY_INTERVAL_MILLIS);
            }
        }

        @Override
        public void unlock() {
            if (owner == null) {
                throw new IllegalMonitorStateException("Lock not held, key=" + key);
            }
            // Example: lockAtLeastFor 30 and taken at 10:00:00. An unlock at 10:00:10 sets
            // expire_at to 10:00:30, so others wait until then; an unlock at 10:00:40 deletes the
            // row.
            Instant keepUntil = lockedAt.plusSeconds(lockAtLeastFor);
            if (keepUntil.isAfter(Instant.now())) {
                // Both statements match on owner, so a row another owner took over after expiry is
                // left as it is.
                jdbcTemplate.update("UPDATE distributed_lock SET expire_at = ? WHERE lock_key = ? AND owner = ?",
                        Timestamp.from(keepUntil), key, owner);
            } else {
                jdbcTemplate.update("DELETE FROM distributed_lock WHERE lock_key = ? AND owner = ?", key, owner);
            }
            log.debug("Lock released, key={}, owner={}", key, owner);
            // Clearing owner makes a second unlock throw.
            owner = null;
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("Conditions are not supported by distributed locks");
        }
    }
}
