/*
 * Runs OceanBase upgrade scripts and switches cluster upgrade mode for cluster upgrade tasks.
 * runScript finds the cluster's root server and a matching rpm for the target version. It reads
 * the root sys password from the credential service and checks that the server accepts a
 * connection. It then has that server's host agent run a script taken from the extracted rpm,
 * downloading and extracting the package there first if the script is not already present.
 * beginUpgrade and endUpgrade turn upgrade mode on or off, pause for WAIT_UPGRADE_SWITCH_SECONDS,
 * and then confirm the enable_upgrade_mode parameter with checkUpgradeMode.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.google.common.collect.Lists;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.ob.RunUpgradeScriptArgument;
import com.veldevel.ocp.executor.model.ob.request.RunUpgradeScriptRequest;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpgradeTaskHelper {

    /**
     * Seconds to pause after beginUpgrade or endUpgrade before enable_upgrade_mode is read back.
     * The field is public and not final, so callers can change the pause for every later switch.
     */
    public static int WAIT_UPGRADE_SWITCH_SECONDS = 5;

    /**
     * The script runs through the agent on the root server's own host, so it connects to the
     * server over loopback on that server's SQL port.
     */
    private static final String LOCALHOST = "127.0.0.1";

    private static final String CMD_TIMEOUT_KEY = "ocp.ob.upgrade.script.cmd.timeout";

    private static final String UPGRADE_CLEAN_OB_RPM_KEY = "ocp.ob.upgrade.clean-tmp-rpm";

    /**
     * SimpleDateFormat is not thread-safe, which is why logFile, its only user, is synchronized.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    private UpgradeTaskHelper() {
    }

    /**
     * Each %s is filled with the rpm name. These subtrees are deleted right after extraction,
     * because only scripts under etc are run from the extracted package.
     */
    private static final List<String> UNUSED_EXTRACT_PATHS = Arrays.asList(
            "rpms/extract/%s/home/admin/oceanbase/admin",
            "rpms/extract/%s/home/admin/oceanbase/bin",
            "rpms/extract/%s/home/admin/oceanbase/etc/dict"
    );

    /**
     * Groups every known OB rpm for the os and edition by architecture, then asks
     * RpmUtils.findObRpm for a match to obVersion within each group. The first non-null match is
     * returned. HashMap iteration order decides which architecture is tried first, and the result
     * is empty when no group matches.
     */
    public static Optional<String> findRpm(String obVersion, String os, String edition) {
        ClusterOperationService clusterOperationService = BeanUtils.getBean(ClusterOperationService.class);
        List<String> allObRpms = clusterOperationService.getAllObRpms(null, os, edition);
        Map<String, List<String>> arch2Rpms = new HashMap<>();
        for (String rpmName : allObRpms) {
            String arch = RpmParser.getArchitecture(rpmName);
            arch2Rpms.computeIfAbsent(arch, k -> Lists.newArrayList()).add(rpmName);
        }
        return arch2Rpms.values().stream()
                .map(rpmList -> RpmUtils.findObRpm(rpmList, obVersion))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Same as the zone-aware overload, with a null zone passed through to the script arguments.
     */
    public static void runScript(Long clusterId, String obVersion, String os, String scriptName,
            boolean directUpgrade) {
        runScript(clusterId, obVersion, os, scriptName, directUpgrade, null);
    }

    public static void runScript(Long clusterId, String obVersion, String os, String scriptName, boolean directUpgrade,
            String zone) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        CredentialService credentialService = Beans.credentialService();

        ObServerEntity serverEntity = getRootServer(clusterId);
        ObClusterEntity clusterEntity = serverEntity.getCluster();
        // The edition name comes from the live cluster operator, so the rpm search follows the
        // edition the cluster reports.
        String rpmName = findRpm(obVersion, os, operator.getEditionName()).orElse(null);
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(rpmName), "rpm not found",
                String.format("obVersion is %s", obVersion));

        // The password is fetched before the connectivity check, because that check and the script
        // run both log in as root in the sys tenant.
        String rootSysPassword = credentialService.acquireObPassword(clusterEntity.getName(), "sys", "root");
        ExceptionUtils.unExpected(ObCommonUtils.testObServerConnectable(serverEntity, rootSysPassword),
                ErrorCodes.OB_CLUSTER_SERVER_CONNECT_FAILED,
                serverEntity.getCluster().getName(),
                serverEntity.getCluster().getObClusterId(),
                serverEntity.getIp());
        Long hostId = serverEntity.getHostId();

        log.info("execute script {} on cluster, clusterId={}, obClusterId={}, zone={}, clusterType={}, rpmName={}",
                scriptName, clusterId, clusterEntity.getObClusterId(), zone, clusterEntity.getType(), rpmName);
        runScript(hostId, serverEntity.getSqlPort(), rpmName, scriptName, rootSysPassword, directUpgrade, zone);
        log.info("execute script {} finished", scriptName);
    }

    private static ObServerEntity getRootServer(Long clusterId) {
        UserObOperatorFactory operatorFactory = Beans.userObOperatorFactory();
        ClusterOperator clusterOperator = operatorFactory.createClusterOperator(clusterId);
        List<RootService> rootServerList = clusterOperator.listRootService();
        // Any root service entry will do. findAny().get() throws NoSuchElementException when the
        // cluster reports none, and the metadb server is then looked up by that entry's IP.
        RootService rootServer = rootServerList.stream().findAny().get();
        return Beans.clusterDaoManager().getServerByIp(rootServer.getSvrIp());
    }

    private static void runScript(Long hostId, Integer sqlPort, String rpmName, String scriptName,
            String rootSysPassword, boolean directUpgrade, String zone) {
        // Builds the script path from rpmName, scriptName and directUpgrade. For example, rpm
        // "P.rpm", script "upgrade_post.py" and directUpgrade true give
        // rpms/extract/P.rpm/home/admin/oceanbase/etc/direct_upgrade/upgrade_post.py.
        String extractPath = "rpms/extract/" + rpmName;
        String middlePath = directUpgrade ? "direct_upgrade/" : "";
        String scriptInRpmPath = String.format("/home/admin/oceanbase/etc/%s%s", middlePath, scriptName);
        String scriptPath = extractPath + scriptInRpmPath;

        HostOperationService hostOperationService = Beans.hostOperationService();
        // Download and extraction happen only when the script is missing, so later scripts for the
        // same rpm on the same host reuse the existing extraction.
        if (!hostOperationService.getFileExists(hostId, scriptPath)) {
            SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
            SoftwarePackageMeta packageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
            String rpmPath = hostOperationService.downloadRpm(hostId, packageMeta);
            hostOperationService.extractFileInRpm(hostId, rpmPath);
            cleanUnusedExtractFiles(hostId, rpmName);

            // The downloaded rpm is removed only when the property parses as "true", ignoring
            // case. A missing or other value keeps it.
            String upgradeCleanObRpm = Beans.propertyService().getProperty(UPGRADE_CLEAN_OB_RPM_KEY);
            if (Boolean.parseBoolean(upgradeCleanObRpm)) {
                cleanTmpObRpm(hostId, rpmName);
            }
        }

        ObVersion version = RpmParser.getObVersion(rpmName);

        RunUpgradeScriptArgument argument = RunUpgradeScriptArgument.builder()
                .host(LOCALHOST)
                .logFile(logFile(version, scriptName))
                .port(sqlPort)
                .rootSysPassword(rootSysPassword)
                .zone(zone)
                .build();

        // Must run after build, because it sets the timeout on the finished argument object.
        attachCmdTimeout(argument, version);

        RunUpgradeScriptRequest request = RunUpgradeScriptRequest.builder()
                .scriptPath(scriptPath)
                .arguments(argument)
                .build();

        // Each run gets a fresh token that is attached to the request before it is dispatched to
        // the agent on hostId.
        String taskToken = AgentAsyncTaskHelper.generateToken();
        log.info("[runScript]: generate agent async task token:{}", taskToken);
        request.setTaskToken(taskToken);

        AgentAsyncTaskHelper.runUpgradeScript(request, hostId);
    }

    /**
     * Names the log from the full version, the script name up to its first dot, and the current
     * time as yyyyMMddHHmmss. For example, upgrade_post.py gives
     * <fullVersion>_upgrade_post_<timestamp>.log.
     */
    private static synchronized String logFile(ObVersion version, String scriptName) {
        return String.format(String.format("%s_%s_%s.log", version.getFullVersion(), scriptName.split("\\.")[0],
                DATE_FORMAT.format(new Date())));
    }

    private static void cleanTmpObRpm(Long hostId, String rpmName) {
        String rpmPath = "rpms/" + rpmName;
        Beans.hostOperationService().removeFiles(hostId, Collections.singletonList(rpmPath));
    }

    private static void cleanUnusedExtractFiles(Long hostId, String rpmName) {
        List<String> removePaths = UNUSED_EXTRACT_PATHS.stream()
                .map(p -> String.format(p, rpmName))
                .collect(Collectors.toList());
        Beans.hostOperationService().removeFiles(hostId, removePaths);
    }

    private static void attachCmdTimeout(RunUpgradeScriptArgument argument, ObVersion version) {
        // The timeout is set only for versions that ObSdkUtils.versionAfter places past 4.1.0.0. A
        // missing property gives 0, and a non-numeric value throws NumberFormatException from
        // parseInt.
        if (ObSdkUtils.versionAfter(version.getShortVersion(), "4.1.0.0")) {
            String cmdTimeoutStr = Beans.propertyService().getProperty(CMD_TIMEOUT_KEY);
            int cmdTimeout = Optional.ofNullable(cmdTimeoutStr).map(Integer::parseInt).orElse(0);
            argument.setCmdTimeout(cmdTimeout);
        }
    }

    public static void beginUpgrade(Long clusterId) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ObOperator operator = userObOperatorFactory.createObOperator(clusterId);
        operator.cluster().beginUpgrade();
        TaskUtils.waitFor(WAIT_UPGRADE_SWITCH_SECONDS);
        checkUpgradeMode(operator, "True");
    }

    public static void endUpgrade(Long clusterId) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ObOperator operator = userObOperatorFactory.createObOperator(clusterId);
        operator.cluster().getObVersion();
        operator.cluster().endUpgrade();
        TaskUtils.waitFor(WAIT_UPGRADE_SWITCH_SECONDS);
        checkUpgradeMode(operator, "False");
    }

    public static void checkUpgradeMode(ObOperator operator, String expected) {
        // Each returned row must equal expected, ignoring case, so "TRUE" matches "True". An empty
        // result has no rows to fail and passes.
        List<ObParameter> parameters = operator.parameter().getClusterParameter("enable_upgrade_mode");
        for (ObParameter parameter : parameters) {
            log.info("parameter={}", parameter);
            ExceptionUtils.unExpected(StringUtils.equalsIgnoreCase(parameter.getValue(), expected),
                    "parameter enable_upgrade_mode check failed",
                    "exists parameter enable_upgrade_mode not match, expected value is {}", expected);
        }
        log.info("check upgrade mode success, expected mode={}", expected);
    }
}
