package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * One row of the collation list; the values keep the types the row carries.
 */
@Data
public class ObCollation {

    private Object collation;
    private Object charset;
    private Object id;
    /**
     * "Yes" for the default collation of its charset.
     */
    private Object isDefault;
}
