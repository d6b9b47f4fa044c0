/*
 * Adds to the OCP cluster task base a sync-check timeout, read from a property with a built-in
 * default.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AbstractOcpClusterOperationCheckTask extends AbstractOcpClusterTask {

    private static final String SYNC_TIMEOUT_PROPERTY_KEY = "mc.ocp.cluster.role.sync.check-timeout-seconds";
    private static final int SYNC_TIMEOUT_DEFAULT = 120;

    /**
     * Returns the integer value of the property. Any failure falls back to 120 seconds: a missing
     * bean, a missing or null property, or text that is not an integer. For example, "90" gives 90
     * and "abc" gives 120. A value such as "-5" parses and is returned unchanged.
     */
    public int getSyncTimeoutSec() {
        int res = SYNC_TIMEOUT_DEFAULT;
        try {
            PropertyService propertyService = BeanUtils.getBean(PropertyService.class);
            String property = propertyService.getProperty(SYNC_TIMEOUT_PROPERTY_KEY);
            res = Integer.parseInt(property);
        } catch (Exception e) {
            log.warn("Failed to get property: {}, use default: {}", SYNC_TIMEOUT_PROPERTY_KEY, SYNC_TIMEOUT_DEFAULT);
        }
        return res;
    }
}
