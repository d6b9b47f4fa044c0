package com.veldevel.ocp.compute.host;

import org.springframework.stereotype.Component;

/**
 * The checks of a host before it is taken into use. The checks run as subtasks of the host
 * tasks (for example PreCreateHostCheckTask); nothing calls this bean for them yet.
 */
@Component
public class HostCheckManager {
}
