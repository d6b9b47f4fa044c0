// Stand-in for the proxy SDK's JDBC operator: no proxy exists here, so a proxy's configuration is the file obproxy/<port>/proxyconfig.properties in its host's folder (the executor stand-in's <root>/<address>); password items are kept as SHA-1, as a proxy keeps them, and a login must match obproxy_sys_password (none set: empty password).
package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.connector.HostFolder;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

public class OdpJdbcOperator implements OdpOperator {

    private final HostFolder host;
    private final String configFile;
    private final String password;

    public OdpJdbcOperator(ConnectProperties connectProperties, Properties properties) {
        this.host = Connectors.getConnector(com.veldevel.ocp.executor.internal.connector.ConnectProperties
                .builder().protocol(Protocol.HTTP).address(connectProperties.getAddress()).build());
        this.configFile = "obproxy/" + connectProperties.getPort() + "/proxyconfig.properties";
        this.password = connectProperties.getPassword() == null ? "" : connectProperties.getPassword();
    }

    @Override
    public void checkConnection() {
        List<OdpParameter> stored = listParametersByKey("obproxy_sys_password");
        String expected = stored.isEmpty() ? "" : stored.get(0).getValue();
        if (!expected.equals(password.isEmpty() ? "" : HashUtils.sha1(password))) {
            throw new IllegalStateException("access denied for root@proxysys");
        }
    }

    @Override
    public List<OdpParameter> listParametersByKey(String key) {
        return list(key::equals);
    }

    @Override
    public List<OdpParameter> listParametersLike(String pattern) {
        // Matches the pattern as a plain substring of the name, with no SQL LIKE wildcards, so a
        // pattern holding % or _ matches only names that contain those very characters.
        return list(name -> name.contains(pattern));
    }

    @Override
    public void setParameter(String name, String value) {
        String stored = name.contains("password") && !value.isEmpty() ? HashUtils.sha1(value) : value;
        host.mergeProperties(configFile, Collections.singletonMap(name, stored));
    }

    private List<OdpParameter> list(Predicate<String> nameFilter) {
        Properties config = new Properties();
        if (host.exists(configFile)) {
            try {
                config.load(new StringReader(host.read(configFile)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config.entrySet().stream()
                .filter(e -> nameFilter.test((String) e.getKey()))
                .map(e -> OdpParameter.builder().name((String) e.getKey()).value((String) e.getValue())
                        .configLevel(ConfigLevel.LEVEL_GLOBAL).build())
                .sorted((a, b) -> a.getName().compareTo(b.getName()))
                .toList();
    }
}
