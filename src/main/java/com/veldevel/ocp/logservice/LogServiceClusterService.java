package com.veldevel.ocp.logservice;

import org.springframework.stereotype.Service;

/**
 * Operations on log service clusters.
 */
@Service
public class LogServiceClusterService {
}
