package com.veldevel.ocp.executor.model.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The state of an async task of an agent, found by the token it was started with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentTaskResult {

    private String taskToken;

    private boolean finished;

    private boolean success;

    private String error;
}
