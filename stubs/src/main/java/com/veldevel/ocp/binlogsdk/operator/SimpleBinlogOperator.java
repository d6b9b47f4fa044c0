// Stand-in for the binlog service client: no binlog server exists here, so a server is a part of its host's folder (the executor stand-in's <root>/<address>): binlog/<port>/users.properties holds its users (name=password), the folders under binlog/<port>/nodes are its nodes.
package com.veldevel.ocp.binlogsdk.operator;

import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.connector.HostFolder;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class SimpleBinlogOperator {

    private final ConnectProperties connectProperties;

    public SimpleBinlogOperator(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
    }

    /**
     * Names of the server's nodes. Throws IllegalStateException when no server is at the address
     * and port, or when the user is unknown or the password wrong.
     */
    public List<String> listNodes() {
        HostFolder host = Connectors.getConnector(com.veldevel.ocp.executor.internal.connector.ConnectProperties
                .builder().protocol(Protocol.HTTP).address(connectProperties.getAddress()).build());
        String base = "binlog/" + connectProperties.getPort();
        if (!host.exists(base + "/users.properties")) {
            throw new IllegalStateException("no binlog server at " + connectProperties.getAddress() + ":"
                    + connectProperties.getPort());
        }
        Properties users = new Properties();
        try {
            users.load(new StringReader(host.read(base + "/users.properties")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String password = users.getProperty(Objects.toString(connectProperties.getUsername(), ""));
        if (password == null || !password.equals(connectProperties.getPassword())) {
            throw new IllegalStateException("access denied for user " + connectProperties.getUsername());
        }
        return host.list(base + "/nodes");
    }
}
