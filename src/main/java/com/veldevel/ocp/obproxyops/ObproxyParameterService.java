package com.veldevel.ocp.obproxyops;

import org.springframework.stereotype.Service;

/**
 * Parameters of proxy clusters.
 */
@Service
public class ObproxyParameterService {
}
