package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.mc.operation.enums.RemoteCallRequestType;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallTaskType;
import com.veldevel.ocp.core.task.common.Context;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A call from one management instance (the caller) to another (the executor); the context carries
 * what the caller wants back with the result, such as its own subtask id.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public abstract class RemoteCallCommonRequest {
    private Context context;
    private Long callerId;
    private Long executorId;
    private RemoteCallRequestType requestType;
    private RemoteCallTaskType taskType;
}
