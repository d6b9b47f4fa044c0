package com.veldevel.ocp.core.mc.operation.sender;

import com.veldevel.ocp.core.mc.operation.enums.RemoteCallStatus;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallCommonRequest;
import com.veldevel.ocp.core.task.common.Context;

import java.util.Optional;

/**
 * Sends calls to the executor instance and follows them by the id send returns.
 */
public interface RemoteCallSender {

    String send(RemoteCallCommonRequest request);

    RemoteCallStatus getRemoteCallStatus(String uuid);

    /**
     * Waits for the call to end; true when it ended successfully.
     */
    boolean waitForSuccess(String uuid);

    /**
     * Waits for the call to end and reads the result its task left, empty when there is none.
     */
    <T> Optional<T> get(String uuid, Class<T> type);

    /**
     * The context of the task the call runs, as it is now.
     */
    Context getRemoteContext(String uuid);
}
