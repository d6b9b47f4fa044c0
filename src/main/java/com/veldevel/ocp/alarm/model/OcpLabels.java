package com.veldevel.ocp.alarm.model;

import java.util.TreeMap;

/**
 * The labels of an alarm, e.g. ob_cluster_name=c1, kept sorted by name.
 */
public class OcpLabels extends TreeMap<String, String> {
}
