/*
 * Runs two nightly maintenance jobs: deleting old login records and marking users whose
 * credentials have passed their validity period. Each job is guarded by a named distributed lock
 * with minimum and maximum hold times, and both derive a cutoff by subtracting configured days
 * from the current time.
 */
package com.veldevel.ocp.service.iam.authentication.schedule;

import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.iam.user.LoginRecordService;
import com.veldevel.ocp.service.iam.user.UserService;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Scheduled task for authentication related
 */
@Slf4j
@Configuration
public class AuthenticationSchedules {

    @Value("${ocp.iam.login.user.record.keep-days:1095}")
    private int recordKeepDays;

    @Value("${ocp.iam.password.validity.period.days:0}")
    private int credentialValidityPeriodDays;

    @Autowired
    private LoginRecordService loginRecordService;

    @Autowired
    private UserService userService;

    /**
     * Runs at 02:00 daily by default; with the default keep-days of 1095, records older than now
     * minus 1095 days, about three years, are removed.
     */
    @Scheduled(cron = "${ocp.scheduled.clean-login-record.cron:0 0 2 * * ?}")
    @DistributedLock(value = "clean-login-record-schedule", lockAtMostFor = 2 * 60, lockAtLeastFor = 60)
    public void cleanLoginRecord() {
        OffsetDateTime timePoint = OffsetDateTime.now().minusDays(recordKeepDays);
        int size = loginRecordService.deleteLoginRecordBefore(timePoint);
        log.info("Clean login record, timePoint={}, deletedSize={}", timePoint, size);
    }

    /**
     * Runs at 02:30 by default, half an hour after the login-record cleanup, under its own lock
     * name.
     */
    @Scheduled(cron = "${ocp.scheduled.update-credentials-expired-status.cron:0 30 2 * * ?}")
    @DistributedLock(value = "update-credentials-expired-status-schedule", lockAtMostFor = 2 * 60, lockAtLeastFor = 60)
    public void updateCredentialsExpiredStatus() {
        // Zero, the default, switches the expiry scan off; with 90 configured, the cutoff passed
        // to the user service would be now minus 90 days.
        if (credentialValidityPeriodDays == 0) {
            log.info("The validity period of the credentials is 0 days, skipping scanning for users "
                + "whose credentials have expired.");
            return;
        }
        OffsetDateTime timePoint = OffsetDateTime.now().minusDays(credentialValidityPeriodDays);
        int size = userService.batchUpdateCredentialExpiredUsers(timePoint);
        log.info("Batch update credential expired users, timePoint={}, updateSize={}", timePoint, size);
    }

}
