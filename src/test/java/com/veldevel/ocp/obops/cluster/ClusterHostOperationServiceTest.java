/*
 * Checks ClusterHostOperationService's directory work for an observer install on one host, using a
 * local folder. The host is saved with its VPC, and its files are expected in a folder named after
 * its IP under the configured root. The test runs the pre-check, directory preparation and cgroup
 * preparation in that order, checks the resulting tree, and shows that leftover cluster data fails
 * the pre-check. It then cleans data files, the cgroup setup and the directories, and checks what
 * remains. Absolute ObPath paths appear under the host folder without their leading slash.
 */
package com.veldevel.ocp.obops.cluster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.executor.model.ob.ObPath;

@SpringBootTest
class ClusterHostOperationServiceTest {

    @Autowired
    private ClusterHostOperationService clusterHostOperationService;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void anObserverDirectoriesArePreparedAndCleaned() throws Exception {
        // The IP is both the host's address and the name of its folder under the root.
        String ip = "127.0.6.2";
        Path host = Paths.get(standInRoot, ip);
        // Clears anything left by an earlier run first; a leftover data file would make the first
        // pre-check fail.
        FileUtils.deleteDirectory(host.toFile());
        Files.createDirectories(host);
        long hostId = saveHost(ip);
        // Install and run paths are the same folder, while data and log paths differ; the cluster
        // name c1 becomes a subfolder of each.
        ObPath obPath = ObPath.builder().installPath("/home/admin/observer").runPath("/home/admin/observer")
                .dataPath("/data/1").logPath("/data/log1").build();

        clusterHostOperationService.obInstallPreCheck(hostId, "c1", "4.2.1.0", obPath);
        clusterHostOperationService.obInstallPrepareDirectories(hostId, "c1", "4.2.1.0", obPath, "admin");
        clusterHostOperationService.obInstallPrepareCGroupEnv(hostId, "4.2.1.0", obPath, "admin");
        // etc, log, run and cgroup go under the install path, sstable and slog under dataPath/c1,
        // and clog under logPath/c1.
        for (String dir : new String[] {"home/admin/observer/etc", "home/admin/observer/log",
            "home/admin/observer/run", "home/admin/observer/cgroup", "data/1/c1/sstable", "data/1/c1/slog",
            "data/log1/c1/clog"}) {
            assertTrue(Files.isDirectory(host.resolve(dir)), dir);
        }
        // a cluster's data left on the host fails the pre-check
        Files.writeString(host.resolve("data/1/c1/sstable/block_file"), "x");
        assertThrows(UnexpectedException.class,
                () -> clusterHostOperationService.obInstallPreCheck(hostId, "c1", "4.2.1.0", obPath));

        // cleanDataFiles removes the files but keeps the directory tree, as the next two checks
        // expect.
        clusterHostOperationService.cleanDataFiles(hostId, "c1", obPath);
        assertFalse(Files.exists(host.resolve("data/1/c1/sstable/block_file")));
        assertTrue(Files.isDirectory(host.resolve("data/1/c1/sstable")));

        // Cgroup cleanup runs before directory cleanup, the reverse of the preparation order.
        clusterHostOperationService.obInstallCleanCGroupEnv(hostId, "4.2.1.0", obPath);
        clusterHostOperationService.obInstallCleanDirectories(hostId, "c1", obPath);
        assertFalse(Files.exists(host.resolve("home/admin/observer/cgroup")));
        assertFalse(Files.exists(host.resolve("home/admin/observer/etc")));
        assertFalse(Files.exists(host.resolve("data/1/c1")));
        assertFalse(Files.exists(host.resolve("data/log1/c1")));
        // Directory cleanup removes the folders it made under the install path and the cluster
        // folders, but keeps the install path itself.
        assertTrue(Files.isDirectory(host.resolve("home/admin/observer")));
    }

    /**
     * Saves a new VPC with a unique name first, since the host refers to it, then returns the
     * host's generated id.
     */
    private long saveHost(String ip) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }
}
