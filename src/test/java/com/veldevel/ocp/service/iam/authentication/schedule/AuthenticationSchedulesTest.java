/*
 * Stores a local user whose password is 100 days old, shortens credentialValidityPeriodDays to 90
 * by reflection, and runs updateCredentialsExpiredStatus twice. The first run happens while the
 * test holds the schedule's distributed lock: it must throw and leave the user alone. The second
 * run comes after the lock is released and must mark the credentials expired. The finally block
 * sets the field back to 0 for other tests sharing the context.
 */
package com.veldevel.ocp.service.iam.authentication.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;

import java.time.OffsetDateTime;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class AuthenticationSchedulesTest {

    @Autowired
    private AuthenticationSchedules authenticationSchedules;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private LockManager lockManager;

    @Test
    void credentialsPastTheValidityPeriodExpireOnceTheScheduleGetsItsLock() {
        UserEntity user = new UserEntity();
        user.setUsername("stale" + System.nanoTime());
        user.setPassword("x");
        user.setEnabled(true);
        user.setOrigin("LOCAL");
        // 100 days is past the 90-day period set below, so the user counts as stale only once that
        // field is changed.
        user.setLastPasswordChangeTime(OffsetDateTime.now().minusDays(100));
        user = userRepository.save(user);
        ReflectionTestUtils.setField(authenticationSchedules, "credentialValidityPeriodDays", 90);
        try {
            // Uses the same lock key as the schedule, so holding it here makes the schedule's own
            // attempt fail.
            Lock held = lockManager.obtain("update-credentials-expired-status-schedule", 60);
            assertTrue(held.tryLock());
            assertThrows(LockNotAcquiredException.class, authenticationSchedules::updateCredentialsExpiredStatus);
            // The refused run must not have touched the user, so its credentials are still not
            // expired.
            assertFalse(userRepository.findById(user.getId()).orElseThrow().isCredentialsExpired());
            // Released before the second run; if it were still held, that run would throw as well.
            held.unlock();

            authenticationSchedules.updateCredentialsExpiredStatus();
            assertTrue(userRepository.findById(user.getId()).orElseThrow().isCredentialsExpired());
        } finally {
            ReflectionTestUtils.setField(authenticationSchedules, "credentialValidityPeriodDays", 0);
        }
    }
}
