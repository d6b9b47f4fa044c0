// Stand-in for the SDK's cluster operator: the first commit's MockClusterOperator plus the IO calibration refresh it lacks.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

/**
 * Like MockClusterOperator's runIoCalibrationJob, the refresh has no cluster to write to and
 * changes nothing.
 */
public class MockIoCalibrationClusterOperator extends MockClusterOperator {

    @Override
    public void refreshIoCalibrationJob(String svrIp, Integer svrPort, String sqlParams) {
    }
}
