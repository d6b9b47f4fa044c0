// Stand-in for the SDK's accessor on a live tenant: users, parameters and variables kept in memory per cluster and tenant.
package com.veldevel.ocp.service.ob.obsdk.mock.accessor;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockObOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MockObAccessor implements ObAccessor {

    private static final Map<String, Map<String, String>> PARAMETERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> VARIABLES = new ConcurrentHashMap<>();

    private final ConnectProperties connectProperties;
    private final String tenantKey;

    public MockObAccessor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        this.tenantKey = tenantKey(connectProperties);
    }

    /**
     * The tenant a connection reaches: its cluster and tenant name.
     */
    public static String tenantKey(ConnectProperties connectProperties) {
        return Objects.toString(connectProperties.getClusterName(), "") + "|"
                + Objects.toString(connectProperties.getTenantName(), "");
    }

    @Override
    public UserAccessor user() {
        return new MockUserAccessor(tenantKey);
    }

    @Override
    public StandbyAccessor standby() {
        return new StandbyAccessor() {
            /**
             * The addresses this accessor connects to.
             */
            @Override
            public List<ObAccessPoint> getTenantAccessPoint() {
                List<ObAccessPoint> points = new ArrayList<>();
                if (connectProperties.getObsAddrList() != null) {
                    connectProperties.getObsAddrList().forEach(a -> points.add(new ObAccessPoint(a.getAddress(), a.getPort())));
                }
                if (points.isEmpty() && connectProperties.getAddress() != null) {
                    points.add(new ObAccessPoint(connectProperties.getAddress(), connectProperties.getPort()));
                }
                return points;
            }

            /**
             * No standby replays here, so there is no source to change.
             */
            @Override
            public void changeLogRestoreSource(ChangeLogRestoreSourceInput input) {
            }

            /**
             * Nothing here keeps a standby from switching.
             */
            @Override
            public void verifySwitchoverToPrimary() {
            }

            /**
             * The tenant, as its cluster lists it, becomes primary.
             */
            @Override
            public void switchoverToPrimary() {
                new MockObOperator(connectProperties).tenant().listTenant().stream()
                        .filter(t -> t.getTenantName().equals(connectProperties.getTenantName()))
                        .forEach(t -> t.setTenantRole(TenantRole.PRIMARY));
            }
        };
    }

    @Override
    public ParameterAccessor parameter() {
        Map<String, String> parameters = PARAMETERS.computeIfAbsent(tenantKey, k -> new ConcurrentHashMap<>());
        return new ParameterAccessor() {
            @Override
            public List<ObParameter> getParameter(String name) {
                List<ObParameter> list = new ArrayList<>();
                if (parameters.containsKey(name)) {
                    ObParameter parameter = new ObParameter();
                    parameter.setName(name);
                    parameter.setValue(parameters.get(name));
                    list.add(parameter);
                }
                return list;
            }

            @Override
            public List<ObParameter> getHiddenParameter(String name) {
                return getParameter(name);
            }

            @Override
            public void setParameter(String name, String value) {
                parameters.put(name, value);
            }

            @Override
            public void setParameter(SetObParameter input) {
                parameters.put(input.getName(), input.getValue());
            }
        };
    }

    @Override
    public VariableAccessor variable() {
        Map<String, String> variables = VARIABLES.computeIfAbsent(tenantKey, k -> new ConcurrentHashMap<>());
        return new VariableAccessor() {
            @Override
            public List<ObTenantVariable> showVariables(List<String> names) {
                // A name never set here is left out of the result, whereas a real tenant answers
                // for every system variable, with its default when unset.
                return names.stream().filter(variables::containsKey)
                        .map(n -> new ObTenantVariable(n, variables.get(n))).toList();
            }

            @Override
            public void setVariables(List<SetVariableInput> inputs) {
                inputs.forEach(input -> variables.put(input.getName(), input.getValue()));
            }
        };
    }
}
