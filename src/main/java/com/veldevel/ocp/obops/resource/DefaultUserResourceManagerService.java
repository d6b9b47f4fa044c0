package com.veldevel.ocp.obops.resource;

import org.springframework.stereotype.Service;

/**
 * The default resource manager of the users of a tenant.
 */
@Service
public class DefaultUserResourceManagerService {
}
