package com.veldevel.ocp.core.security.authorization;

/**
 * Evaluates the permission expressions of access rules; one instance is shared.
 */
public final class ExpressionEvaluator {

    private static final ExpressionEvaluator INSTANCE = new ExpressionEvaluator();

    private ExpressionEvaluator() {}

    public static ExpressionEvaluator getInstance() {
        return INSTANCE;
    }
}
