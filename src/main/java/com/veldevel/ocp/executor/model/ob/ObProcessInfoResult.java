/*
 * Result describing a found observer process: its pid, its install and run folders, and the OS
 * user running it.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The running observer process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObProcessInfoResult {

    private Integer pid;

    private String installPath;

    private String runPath;

    private String runUser;
}
