package com.veldevel.ocp.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A numbered log message of a module: the enum carries the module number, each constant its own
 * number, level and format with {} placeholders.
 */
public interface LoggingStatus {

    enum Level {
        INFO, WARN, ERROR
    }

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Module {
        int num();
    }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Desc {
        int num();

        Level level() default Level.INFO;

        String format();
    }
}
