package com.veldevel.ocp.service.precheck.model;

/**
 * passedResult sets PASSED; failedResult takes any value from its caller.
 */
public enum PreCheckStatus {
    /**
     * 待执行
     */
    PENDING,
    /**
     * 执行中
     */
    RUNNING,
    /**
     * 通过
     */
    PASSED,
    /**
     * 失败
     */
    FAILED,
    /**
     * 警告
     */
    WARN
}
