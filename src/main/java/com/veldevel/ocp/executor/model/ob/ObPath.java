package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The folders of an observer: install, run, data and log, and the disk path style of its cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObPath {

    private String installPath;

    private String runPath;

    private String dataPath;

    private String logPath;

    private String diskPathStyle;
}
