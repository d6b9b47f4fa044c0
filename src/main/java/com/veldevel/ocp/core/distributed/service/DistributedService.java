package com.veldevel.ocp.core.distributed.service;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A named service as run on one instance; one instance leads it.
 */
@Data
@AllArgsConstructor
public class DistributedService {
    private String name;
    private boolean leader;
}
