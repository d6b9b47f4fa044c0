package com.veldevel.ocp.core.model.ob;

import lombok.Data;

/**
 * The deps_compat.yml a server package carries: the versions of the outside pieces that this
 * server version works with. Only the Java part is read here.
 */
@Data
public class ObDepCompatConfigFile {

    private Java java;

    @Data
    public static class Java {

        /**
         * Version of the java extensions package (java.jar) the server needs.
         */
        private String jar;
    }
}
