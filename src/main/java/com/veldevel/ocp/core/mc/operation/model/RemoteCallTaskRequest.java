package com.veldevel.ocp.core.mc.operation.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A remote call that runs a task on the executor.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RemoteCallTaskRequest extends RemoteCallCommonRequest {
    private RemoteCallTaskInfo taskInfo;
}
