package com.veldevel.ocp.executor.model.compute.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kills the processes whose command line holds every keyword (the agent), or any one of them (SSH,
 * where each keyword names processes to kill).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KillProcessRequest {

    private List<String> processKeywords;
}
