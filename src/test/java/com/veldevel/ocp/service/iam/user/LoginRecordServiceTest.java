/*
 * Saves one login record 1200 days old and one 1 day old, deletes records before a cutoff 1095
 * days back, and checks that only the older one goes.
 */
package com.veldevel.ocp.service.iam.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.iam.LoginResult;
import com.veldevel.ocp.core.metadb.repo.iam.LoginRecordEntity;
import com.veldevel.ocp.core.metadb.repo.iam.LoginRecordRepository;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class LoginRecordServiceTest {

    @Autowired
    private LoginRecordService loginRecordService;
    @Autowired
    private LoginRecordRepository loginRecordRepository;

    private LoginRecordEntity record(OffsetDateTime loginTime) {
        LoginRecordEntity entity = new LoginRecordEntity();
        entity.setUsername("someone");
        entity.setLoginTime(loginTime);
        entity.setLoginResult(LoginResult.SUCCESS);
        return loginRecordRepository.save(entity);
    }

    @Test
    void recordsOlderThanTheKeepDaysAreDeleted() {
        LoginRecordEntity old = record(OffsetDateTime.now().minusDays(1200));
        LoginRecordEntity recent = record(OffsetDateTime.now().minusDays(1));
        // The count is checked as at least 1, because records left by other tests may also fall
        // before the cutoff and be counted in the same call.
        assertTrue(loginRecordService.deleteLoginRecordBefore(OffsetDateTime.now().minusDays(1095)) >= 1);
        assertFalse(loginRecordRepository.findById(old.getId()).isPresent());
        // A record 1 day old is far inside the cutoff, so it must survive.
        assertTrue(loginRecordRepository.findById(recent.getId()).isPresent());
    }
}
