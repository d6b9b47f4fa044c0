package com.veldevel.ocp.obproxyops;

import org.springframework.stereotype.Service;

/**
 * Operations on proxy clusters that are run as tasks.
 */
@Service
public class ObproxyOperationService {
}
