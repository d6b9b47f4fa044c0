/*
 * States of an arbitration service, from creation to deletion.
 */
package com.veldevel.ocp.core.constant.ob.arbitration;

public enum ArbitrationServiceStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    DELETING,
    ;

    /**
     * Only RUNNING counts; STARTING and RESTARTING give false.
     */
    public boolean isRunning() {
        return this == RUNNING;
    }
}
