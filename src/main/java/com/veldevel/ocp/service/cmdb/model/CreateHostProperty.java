/*
 * Carries one CMDB server item and can be built or filled field by field.
 */
package com.veldevel.ocp.service.cmdb.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated(forRemoval = true)
public class CreateHostProperty {
    private CmdbServer cmdbServer;
}
