// Stand-in for the SDK's operator on a live cluster: hands out the first commit's Mock*Operator classes and the plain stand-ins beside them.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.OpsConfigOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.obsdk.operator.SqlTuningOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import java.util.List;
import java.util.Objects;

/**
 * The operators of one connection. Stand-ins that keep state keep it per cluster name and cluster id:
 * the connection's, else the one the observer at its addresses was started with.
 */
public class MockObOperator implements ObOperator {

    private final String clusterName;

    private final String clusterKey;

    private final Long obClusterId;

    private final List<ObServerAddr> obsAddrList;

    public MockObOperator(ConnectProperties connectProperties) {
        this.clusterName = Objects.toString(connectProperties.getClusterName(), "");
        this.obsAddrList = connectProperties.getObsAddrList();
        this.obClusterId = connectProperties.getObClusterId() != null ? connectProperties.getObClusterId()
                : MockTopologyClusterOperator.observerClusterId(obsAddrList);
        this.clusterKey = MockTopologyClusterOperator.key(clusterName, obClusterId);
        MockTopologyClusterOperator.connect(clusterKey, obsAddrList);
    }

    @Override
    public ClusterOperator cluster() {
        return new MockStandbyClusterOperator(clusterName, obClusterId, obsAddrList);
    }

    @Override
    public TenantOperator tenant() {
        return new MockBackupTenantOperator(clusterKey, clusterName);
    }

    @Override
    public ParameterOperator parameter() {
        return new StatefulParameterOperator(clusterKey);
    }

    @Override
    public ResourceOperator resource() {
        return new MockResourceOperator(clusterKey);
    }

    @Override
    public ArbitrationOperator arbitration() {
        return new MockArbitrationOperator(clusterKey);
    }

    @Override
    public CompactionOperator compaction() {
        return new MockCompactionOperator(clusterKey);
    }

    @Override
    public SessionOperator session() {
        return new SessionOperator() {
        };
    }

    @Override
    public SqlExecuteOperator sqlExecute() {
        return new SqlExecuteOperator() {
        };
    }

    @Override
    public SqlTuningOperator sqlTuning() {
        return new SqlTuningOperator() {
        };
    }

    @Override
    public StatsOperator stats() {
        return new StatsOperator() {
        };
    }

    @Override
    public MViewOperator mView() {
        return new MViewOperator() {
        };
    }

    @Override
    public OpsConfigOperator ocpConfig() {
        return new MockOpsConfigOperator(clusterKey);
    }
}
