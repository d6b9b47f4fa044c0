// Stand-in for the SDK's compaction operator: without a cluster there is no data to freeze and no compaction running.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.CompactionOperator;

public class MockCompactionOperator implements CompactionOperator {

    @Override
    public void freezeObServer(String svrIp, Integer svrPort) {
    }

    @Override
    public void freezeTenant(String tenantName) {
    }

    @Override
    public Integer getMajorCompactingTenantCount() {
        return 0;
    }
}
