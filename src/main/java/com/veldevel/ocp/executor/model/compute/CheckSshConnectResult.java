package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether an SSH login worked; the message says why not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckSshConnectResult {

    private boolean connectable;

    private String message;
}
