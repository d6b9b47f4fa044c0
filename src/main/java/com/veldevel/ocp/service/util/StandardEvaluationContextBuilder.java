package com.veldevel.ocp.service.util;

import org.springframework.expression.spel.support.StandardEvaluationContext;

public final class StandardEvaluationContextBuilder {

    private StandardEvaluationContextBuilder() {}

    /**
     * A fresh context for one lock key expression; the caller binds the method arguments as
     * variables.
     */
    public static StandardEvaluationContext buildDistributedLockContext() {
        return new StandardEvaluationContext();
    }
}
