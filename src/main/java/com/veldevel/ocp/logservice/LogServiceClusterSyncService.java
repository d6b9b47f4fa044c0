package com.veldevel.ocp.logservice;

import org.springframework.stereotype.Service;

/**
 * Keeps log service cluster rows in step with the clusters themselves.
 */
@Service
public class LogServiceClusterSyncService {
}
