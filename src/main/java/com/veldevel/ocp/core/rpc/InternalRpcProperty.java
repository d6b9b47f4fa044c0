/*
 * Holds the internal-call login read from ocp.rpc.internal settings; the username defaults to
 * ocp_internal and the password to empty when unset.
 */
package com.veldevel.ocp.core.rpc;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The credentials instances present to each other on internal calls.
 */
@Component
public class InternalRpcProperty {

    @Value("${ocp.rpc.internal.username:ocp_internal}")
    private String username;

    @Value("${ocp.rpc.internal.password:}")
    private String password;

    public String readUsername() {
        return username;
    }

    public String readPassword() {
        return password;
    }
}
