package com.veldevel.ocp.binlog;

import org.springframework.stereotype.Service;

/**
 * Operations on the instances of binlog clusters.
 */
@Service
public class BinlogInstanceService {
}
