/*
 * The fields of a new CMDB app group: its name, app and schema names, plus lists of pes and
 * employee group names.
 */
package com.veldevel.ocp.service.cmdb.model.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated(forRemoval = true)
public class AddAppGroupParam {
    private String name;
    private String appName;
    private String schemaName;
    private List<String> pes;
    private List<String> employeeGroupNames;
}
