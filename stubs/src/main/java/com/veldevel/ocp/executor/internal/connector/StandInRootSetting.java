// Stand-in support: reads the folder under which the host stand-ins keep one folder per host.
package com.veldevel.ocp.executor.internal.connector;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StandInRootSetting {

    public StandInRootSetting(@Value("${ocp.executor.stand-in.root}") String root) {
        Connectors.setRoot(Paths.get(root));
    }
}
