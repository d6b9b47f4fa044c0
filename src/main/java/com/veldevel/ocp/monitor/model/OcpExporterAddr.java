package com.veldevel.ocp.monitor.model;

/**
 * The address of a metrics exporter whose collection state is marked active or inactive.
 */
public class OcpExporterAddr {
}
