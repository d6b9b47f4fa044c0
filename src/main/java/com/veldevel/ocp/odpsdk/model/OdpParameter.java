package com.veldevel.ocp.odpsdk.model;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One configuration item of a proxy, at the level it is set on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OdpParameter {
    private String name;
    private String value;
    private String info;
    private ConfigLevel configLevel;
}
