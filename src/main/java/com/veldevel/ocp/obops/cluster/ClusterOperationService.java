package com.veldevel.ocp.obops.cluster;

import org.springframework.stereotype.Service;

/**
 * Operations on managed clusters that are run as tasks.
 */
@Service
public class ClusterOperationService {
}
