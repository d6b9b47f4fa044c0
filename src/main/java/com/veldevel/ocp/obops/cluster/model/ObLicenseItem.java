package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * One licence field: its key, its localized label and its value.
 */
@Data
public class ObLicenseItem {

    private String key;
    private String name;
    private Object value;
}
