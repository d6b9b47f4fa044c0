package com.veldevel.ocp.obops.operatingSystem.model;

/**
 * Whose installed package the operating system is detected from.
 */
public enum PackageOsDetectionTypeEnum {
    OBPROXY
}
