package com.veldevel.ocp.obops.arbitration;

import org.springframework.stereotype.Component;

/**
 * Runs operations on arbitration services.
 */
@Component
public class ArbitrationOperationHandler {
}
