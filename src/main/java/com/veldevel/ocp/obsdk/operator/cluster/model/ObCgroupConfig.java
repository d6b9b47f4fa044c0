/*
 * Empty class with no fields or methods; its instances hold no state.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

public class ObCgroupConfig {
}
