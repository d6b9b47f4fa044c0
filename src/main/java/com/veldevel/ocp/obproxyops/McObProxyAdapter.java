package com.veldevel.ocp.obproxyops;

import org.springframework.stereotype.Component;

/**
 * Proxy operations across management instances; here always run on this one.
 */
@Component
public class McObProxyAdapter {
}
