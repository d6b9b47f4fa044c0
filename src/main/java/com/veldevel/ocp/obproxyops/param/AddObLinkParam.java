package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * One link to add to several proxy clusters: by id on this instance, or by key across instances.
 */
@Data
@Builder
public class AddObLinkParam {

    private List<Long> obproxyClusterIds;

    private List<McObproxyClusterKey> obproxyClusterKeyList;

    private ObLinkParam obLink;
}
