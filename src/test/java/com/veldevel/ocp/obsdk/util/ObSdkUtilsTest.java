/*
 * Checks ObSdkUtils version comparisons, the version range check, the cgroup task switch and the
 * server activity check, all called directly without a Spring context.
 */
package com.veldevel.ocp.obsdk.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

class ObSdkUtilsTest {

    @Test
    void versionsCompareByNumberSegments() {
        assertTrue(ObSdkUtils.versionAfter("4.2.1.0", "4.2.0.0"));
        assertTrue(ObSdkUtils.versionAfter("4.10.0.0", "4.9.9.9"));
        assertFalse(ObSdkUtils.versionAfter("4.2.0.0", "4.2.0.0"));
        // Missing trailing segments count as zero, and a build suffix after "-" is ignored.
        assertTrue(ObSdkUtils.versionEqual("4.2", "4.2.0.0"));
        assertTrue(ObSdkUtils.versionEqual("4.2.1.0-100000102023", "4.2.1.0"));
        assertTrue(ObSdkUtils.versionBefore("3.2.3", "4.0.0.0"));
        assertFalse(ObSdkUtils.versionBefore("4.0.0.0", "4.0.0.0"));

        // unknown versions satisfy no comparison
        assertFalse(ObSdkUtils.versionAfter(null, "1.0"));
        assertFalse(ObSdkUtils.versionBefore("", "1.0"));
        // Even identical strings are not equal when they do not parse as versions.
        assertFalse(ObSdkUtils.versionEqual("x", "x"));
    }

    @Test
    void betweenIncludesTheLowerBoundOnly() {
        assertTrue(ObSdkUtils.versionBetween("4.3.5.1", "4.3.5.1", "4.3.5.3"));
        assertTrue(ObSdkUtils.versionBetween("4.3.5.2", "4.3.5.1", "4.3.5.3"));
        assertFalse(ObSdkUtils.versionBetween("4.3.5.3", "4.3.5.1", "4.3.5.3"));
        assertFalse(ObSdkUtils.versionBetween("4.3.5.0", "4.3.5.1", "4.3.5.3"));

        // With the same version on both sides the task is enabled; a version below the second
        // argument disables it.
        assertTrue(ObSdkUtils.enableCGroupEnvTask("4.0.0.0", "4.0.0.0"));
        assertFalse(ObSdkUtils.enableCGroupEnvTask("3.2.4", "4.0.0.0"));
    }

    @Test
    void aServerIsActiveOnlyWhenReportedActive() {
        ObServer server = new ObServer();
        server.setStatus("active");
        // Lowercase "active" counts as active, and a null server counts as inactive rather than
        // throwing.
        assertTrue(ObSdkUtils.isServerActive(server));
        server.setStatus("INACTIVE");
        assertFalse(ObSdkUtils.isServerActive(server));
        assertFalse(ObSdkUtils.isServerActive(null));
    }
}
