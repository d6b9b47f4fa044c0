package com.veldevel.ocp.obops.resource;

import org.springframework.stereotype.Service;

/**
 * Resource statistics of clusters.
 */
@Service
public class ClusterResourceStatService {
}
