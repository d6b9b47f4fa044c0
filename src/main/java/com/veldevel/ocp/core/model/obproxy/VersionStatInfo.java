package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

/**
 * How many servers of a proxy cluster run one version.
 */
@Data
public class VersionStatInfo {
    private String version;
    private Integer count;
}
