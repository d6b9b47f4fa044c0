package com.veldevel.ocp.service.cmdb.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Servers, by serial number, to be put into an app group of the CMDB.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated(forRemoval = true)
public class UpdateAppGroupProperty {
    private List<String> serialNumbers;
    private String appGroup;
}
