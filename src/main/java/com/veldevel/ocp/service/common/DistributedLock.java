/*
 * Marks a method to run only while holding a named distributed lock, with limits on hold time and
 * wait time that DistributedLockAspect enforces.
 */
package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {

    int DEFAULT_EXPIRED_SECONDS = 10;

    int MIN_EXPIRED_SECONDS = 1;

    /**
     * The aspect clamps lockAtMostFor into the range from MIN_EXPIRED_SECONDS to this value.
     */
    int MAX_EXPIRED_SECONDS = 3600;

    int DEFAULT_WAIT_MILLIS = 0;

    /**
     * A waitMillis above this, or below zero, is replaced with zero by the aspect.
     */
    int MAX_WAIT_MILLS = 5000;

    @AliasFor("name")
    String value() default "";

    @AliasFor("value")
    String name() default "";

    /**
     * A SpEL expression whose result is appended to the lock name to form the key.
     */
    String key() default "";

    /**
     * Lock at most for seconds.
     */
    int lockAtMostFor() default DEFAULT_EXPIRED_SECONDS;

    /**
     * Lock at least for seconds.
     */
    int lockAtLeastFor() default 0;

    int waitMillis() default DEFAULT_WAIT_MILLIS;

    DistributedLockScope scope() default DistributedLockScope.CURRENT;

}
