package com.veldevel.ocp.obops.operatingSystem;

import org.springframework.stereotype.Service;

/**
 * Finds the operating system of hosts.
 */
@Service
public class OperatingSystemDetectionService {
}
