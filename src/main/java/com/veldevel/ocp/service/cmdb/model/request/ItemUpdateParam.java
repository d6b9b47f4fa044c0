package com.veldevel.ocp.service.cmdb.model.request;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * New property values of the server with this serial number.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated(forRemoval = true)
public class ItemUpdateParam {
    private String sn;
    private Map<String, Object> propertyMap;
}
