/*
 * Fans out validation of imported credentials onto a shared thread pool and gathers the results.
 * Each validate call checks the target type, wraps a type-specific Callable with a
 * LocaleDecorator, submits it and records the future: SSH for HOST, keystore for KEYSTORE, OB JDBC
 * for OB and OB_PROXY. await then collects every recorded future in submission order and tallies
 * valid and invalid items. The future list is unsynchronized and never cleared, so one instance
 * should be fed from one thread and awaited once per batch.
 */
package com.veldevel.ocp.service.credential.validator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.thread.decorator.LocaleDecorator;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
@NotThreadSafe
public class CredentialValidateExecutor {
    private final ThreadPoolTaskExecutor taskExecutor;
    private final List<Future<CredentialValidateItem>> validateFutures;
    /**
     * Per-future wait in seconds, clamped to at least 1 so that zero or negative input still gives
     * a positive timeout; a null argument fails on unboxing in the constructor.
     */
    private final Long futureTimeoutSeconds;
    private static final List<AccessTargetType> ALLOW_TYPES = Arrays.asList(
            AccessTargetType.HOST, AccessTargetType.OB,
            AccessTargetType.OB_PROXY, AccessTargetType.KEYSTORE);

    public CredentialValidateExecutor(ThreadPoolTaskExecutor taskExecutor, Long futureTimeoutSeconds) {
        this.taskExecutor = taskExecutor;
        this.validateFutures = Lists.newArrayList();
        this.futureTimeoutSeconds = Math.max(1L, futureTimeoutSeconds);
    }

    public Future<CredentialValidateItem> validate(Credential credential, Long lineNum) {
        log.info("Begin to validate credential, name:{}, type:{}", credential.getName(), credential.getTargetType());
        AccessTargetType targetType = credential.getTargetType();
        // AGENT, BINLOG_SERVICE, KMS and PROMETHEUS credentials are rejected here even though
        // CredentialValidator maps validators for them.
        ExceptionUtils.require(ALLOW_TYPES.contains(targetType), ErrorCodes.COMMON_UNEXPECTED,
                "credential type not supported", targetType);
        Future<CredentialValidateItem> future;
        // 为了保持 i18n，把 locale 给传递下去.
        LocaleDecorator localeDecorator = new LocaleDecorator();
        if (AccessTargetType.HOST.equals(targetType)) {
            future = taskExecutor
                    .submit(localeDecorator.decorate(new SshValidateExecutor(credential, lineNum)));
        } else if (AccessTargetType.KEYSTORE.equals(targetType)) {
            future = taskExecutor
                    .submit(localeDecorator.decorate(new KeystoreValidateExecutor(credential, lineNum)));
        } else {
            // OB, OB_PROXY
            future = taskExecutor
                    .submit(localeDecorator.decorate(new ObJdbcValidateExecutor(credential, lineNum)));
        }
        validateFutures.add(future);
        return future;
    }

    public CredentialValidateResult await() {
        log.info("Await validate all credentials, size:{}", validateFutures.size());
        List<CredentialValidateItem> validateItems = Lists.newArrayList();
        // Futures are read one after another, so the timeout applies to each get separately: with
        // three tasks and a 10 second timeout the loop may wait up to about 30 seconds in total.
        for (Future<CredentialValidateItem> future : validateFutures) {
            try {
                CredentialValidateItem item = future.get(futureTimeoutSeconds, TimeUnit.SECONDS);
                validateItems.add(item);
            } catch (Throwable ex) {
                log.error("Failed to validate credentials, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
                // One failed or timed-out task aborts the whole batch. All futures are cancelled
                // with interruption before the exception is rethrown, including finished ones,
                // where cancel has no effect.
                validateFutures.forEach(f -> f.cancel(true));
                throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, ex.getMessage(), ex.getCause());
            }
        }
        CredentialValidateResult result = new CredentialValidateResult();
        result.setSuccessCount((int) validateItems.stream().filter(CredentialValidateItem::isValid).count());
        // The failed count is derived rather than counted: 5 items with 3 valid gives 2 failed.
        result.setFailedCount(validateItems.size() - result.getSuccessCount());
        result.setResultList(validateItems);
        log.info("Await validate all credential success");
        return result;
    }
}
