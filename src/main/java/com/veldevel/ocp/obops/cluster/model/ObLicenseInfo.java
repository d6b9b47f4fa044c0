package com.veldevel.ocp.obops.cluster.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A cluster's licence for display: one item per licence field.
 */
@Data
@Builder
public class ObLicenseInfo {

    private Long id;
    private OffsetDateTime importTime;
    private List<ObLicenseItem> obLicenseItems;
}
