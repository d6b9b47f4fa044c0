/*
 * Deprecated Jackson-mapped operator record; description uses JSON key desc, and type defaults to
 * 1.
 */
package com.veldevel.ocp.service.cmdb.model.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class Operator {
    private String nick;
    private String workerId;
    @JsonProperty("desc")
    private String description;
    private int type = 1;
}
