/*
 * Empty class; TenantOperator's two leader-count methods return lists of it.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

public class LogStreamLeaderCount {
}
