package com.veldevel.ocp.obops.tenant.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tenants (metadb ids) to start a major compaction on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TriggerCompactionParam {

    private List<Long> tenantIdList;
}
