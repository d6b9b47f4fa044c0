package com.veldevel.ocp.ha.mc;

import org.springframework.stereotype.Component;

/**
 * Proxy password operators reached through the management instance that holds the proxy; here always this one.
 */
@Component
public class McOdpPasswordOperatorFactory {
}
