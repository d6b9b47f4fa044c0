/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package com.veldevel.ocp.obsdk.operator.cluster.dto;

public class OcpAlarmMViewRefreshDelayDTO {
}
