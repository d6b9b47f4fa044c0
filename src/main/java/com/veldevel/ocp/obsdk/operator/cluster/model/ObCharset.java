/*
 * Lombok @Data holder of one charset entry: name, default collation, description and maximum
 * length.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

@Data
public class ObCharset {

    private String charset;
    private String defaultCollation;
    private String description;
    private Integer maxLen;
}
