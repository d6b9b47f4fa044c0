/*
 * Wraps every method in the com.veldevel.ocp packages that carries DistributedLock so that it runs
 * only while holding a lock. The lock key is the annotation's name followed by its key expression,
 * evaluated against the method's arguments and cut to 256 characters. The scope picks the lock
 * manager, and the hold and wait limits are clamped to the annotation's bounds. If the lock is not
 * obtained within the wait, the method does not run and LockNotAcquiredException is thrown.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.lock.LockException;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.util.StandardEvaluationContextBuilder;

import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Slf4j
@Aspect
@Component
@Order(20)
public class DistributedLockAspect {
    private static final int MAX_LOCK_KEY_LENGTH = 256;

    private final ExpressionParser parser;
    private final LockManager lockManager;
    /**
     * May be null; it is used only for ALL-scoped locks when multi-cluster mode is enabled.
     */
    private final LockManager mcLockManager;

    // mcLockManager only takes effect in multicluster mode.
    public DistributedLockAspect(
            @Qualifier("lockManager") LockManager lockManager,
            @Nullable @Qualifier("mcLockManager") LockManager mcLockManager) {
        this.lockManager = lockManager;
        this.mcLockManager = mcLockManager;
        this.parser = new SpelExpressionParser();
    }

    @Pointcut("within(com.veldevel.ocp..*) && @annotation(com.veldevel.ocp.service.common.DistributedLock)")
    public void concurrentLockMethods() {}

    @Around("concurrentLockMethods()")
    public Object aroundMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        // The annotation is read from the method of the join point's signature.
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        DistributedLock distributedLock = method.getAnnotation(DistributedLock.class);
        String lockKey = getLockKey(distributedLock, method, joinPoint.getArgs());
        Lock lock =
                getLock(lockKey, getLockAtMostFor(distributedLock), getLockAtLeastFor(distributedLock),
                        distributedLock.scope());

        try {
            // With the default wait of zero, a lock already held by another caller fails at once.
            boolean acquired = lock.tryLock(getWaitMillis(distributedLock), TimeUnit.MILLISECONDS);
            if (!acquired) {
                String msg = String.format("Acquire lock fail, another request is processing, key=%s", lockKey);
                log.debug(msg);
                throw new LockNotAcquiredException(msg);
            }
            try {
                // The lock is released in finally, so an exception from the target method still
                // unlocks it.
                return joinPoint.proceed();
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            // The catch encloses proceed as well, so an InterruptedException thrown by the target
            // method is also wrapped in UnexpectedException.
            log.warn("UnexpectedException while get distributed lock {}, the cause ", lockKey, e);
            throw new UnexpectedException(e);
        }
    }

    private Lock getLock(String lockKey, int lockAtMostFor, int lockAtLeastFor, DistributedLockScope lockScope) {
        // ALL uses the multi-cluster manager only in multi-cluster mode and otherwise falls back
        // to the local one; any scope other than ALL or CURRENT raises LockException.
        if (DistributedLockScope.ALL.equals(lockScope)) {
            if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
                return mcLockManager.obtain(lockKey, lockAtMostFor, lockAtLeastFor);
            } else {
                return lockManager.obtain(lockKey, lockAtMostFor, lockAtLeastFor);
            }
        } else if (DistributedLockScope.CURRENT.equals(lockScope)) {
            return lockManager.obtain(lockKey, lockAtMostFor, lockAtLeastFor);
        } else {
            throw new LockException("The scope of distributed lock is invalid.");
        }
    }

    private String getLockKey(DistributedLock distributedLock,
                              Method method,
                              Object[] args) {
        String lockKey = getLockName(distributedLock);
        if (StringUtils.isNotBlank(distributedLock.key())) {
            // For example, name "task" with key "#id" and an argument id of 42 gives the key
            // "task42".
            lockKey += parseKey(distributedLock.key(), method, args);
        }
        log.debug("Get distributed lock, lockKey={}, method={}", lockKey, method.getName());
        // Keys that are the same in their first 256 characters share one lock.
        if (lockKey.length() > MAX_LOCK_KEY_LENGTH) {
            lockKey = lockKey.substring(0, MAX_LOCK_KEY_LENGTH);
        }
        return lockKey;
    }

    private String getLockName(DistributedLock distributedLock) {
        String name = distributedLock.name();
        // The annotation comes from plain reflection, so the AliasFor pairing is not applied; name
        // is preferred and value is the fallback.
        if (StringUtils.isEmpty(name)) {
            name = distributedLock.value();
        }
        return name;
    }

    private String parseKey(String key, Method method, Object[] args) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        StandardReflectionParameterNameDiscoverer nameDiscoverer = new StandardReflectionParameterNameDiscoverer();
        // Parameter names are discovered by reflection, which yields null when the class was
        // compiled without parameter names.
        String[] paraNameArr = nameDiscoverer.getParameterNames(method);
        if (paraNameArr == null || paraNameArr.length == 0) {
            // With no parameter names, the expression is evaluated with no variables and its
            // result is cast to String.
            return (String) parser.parseExpression(key).getValue();
        } else {
            StandardEvaluationContext context = StandardEvaluationContextBuilder.buildDistributedLockContext();
            // Each argument is bound as a SpEL variable under its parameter name, so a key such as
            // "#clusterId" reads that argument.
            IntStream.range(0, paraNameArr.length).forEach(i -> context.setVariable(paraNameArr[i], args[i]));
            return parser.parseExpression(key).getValue(context, String.class);
        }
    }


    private int getLockAtMostFor(DistributedLock distributedLock) {
        int lockAtMostFor = distributedLock.lockAtMostFor();
        // Clamped to the range 1 to 3600, so 0 becomes 1 and 7200 becomes 3600.
        lockAtMostFor = Math.max(lockAtMostFor, DistributedLock.MIN_EXPIRED_SECONDS);
        lockAtMostFor = Math.min(lockAtMostFor, DistributedLock.MAX_EXPIRED_SECONDS);
        return lockAtMostFor;
    }

    private int getLockAtLeastFor(DistributedLock distributedLock) {
        return distributedLock.lockAtLeastFor();
    }

    private int getWaitMillis(DistributedLock distributedLock) {
        int waitMillis = distributedLock.waitMillis();
        // Out-of-range values mean no wait: 8000 or -1 becomes 0, while 3000 stays 3000.
        if (waitMillis < 0 || waitMillis > DistributedLock.MAX_WAIT_MILLS) {
            waitMillis = 0;
        }
        return waitMillis;
    }
}
