package com.veldevel.ocp.compute.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

@SpringBootTest
class HostOperationServiceTest {

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Autowired
    private SoftwarePackageContentRepository softwarePackageContentRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void aPackageOfTheMetadbIsInstalledOnAHostAndUninstalled() throws Exception {
        String ip = "127.0.6.1";
        Path hostFolder = Paths.get(standInRoot, ip);
        // Deleting and then recreating the host folder removes files left by earlier runs, so the
        // existence checks below only see what this run writes; FileUtils.deleteDirectory returns
        // quietly when the folder is absent.
        FileUtils.deleteDirectory(hostFolder.toFile());
        Files.createDirectories(hostFolder);
        long hostId = saveHost(ip);
        String build = String.valueOf(System.nanoTime());
        String fileName = "observer-4.2.1.0-" + build + ".el7.x86_64.rpm";
        byte[] content = "rpm bytes".getBytes(StandardCharsets.UTF_8);
        SoftwarePackageMeta meta = savePackage("observer", "4.2.1.0", build, fileName, content);

        // The absolute install path is echoed back and created under the host folder with its
        // leading slash dropped: /home/admin/observer becomes <host folder>/home/admin/observer.
        InstallPackageResult result = hostOperationService.downloadAndInstallRpm(hostId, meta, "/home/admin/observer");

        assertEquals("/home/admin/observer", result.getInstallPath());
        assertTrue(Files.isDirectory(hostFolder.resolve("home/admin/observer")));
        // The downloaded package lands in rpms under the host folder, under its own file name.
        assertTrue(Files.exists(hostFolder.resolve("rpms/" + fileName)));
        // The install writes a record file named after the package name that holds the file name;
        // its removal is how the uninstall is checked below.
        Path record = hostFolder.resolve("var/lib/stand-in/packages/observer.properties");
        assertTrue(Files.readString(record).contains(fileName));
        // savePackage stores no checksum, so this checks that the SHA-256 reported for the file
        // name equals the hex digest of the bytes stored as the package content.
        assertEquals(DigestUtils.sha256Hex(content),
                softwarePackageService.getPackageByFileName(fileName).orElseThrow().getSha256());

        hostOperationService.uninstallRpm(hostId, "observer", null);
        assertFalse(Files.exists(record));
        // uninstalling a package that is not installed is no error
        hostOperationService.uninstallRpm(hostId, "observer", null);
    }

    /**
     * Each call creates its own VPC, named with System.nanoTime so names differ between calls, and
     * returns the generated id of an AVAILABLE x86_64 host on SSH port 22.
     */
    private long saveHost(String ip) {
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setArchitecture("x86_64");
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }

    /**
     * The metadata row is saved first because its generated id links the content row; the returned
     * meta is then read back through the package service by file name.
     */
    private SoftwarePackageMeta savePackage(String name, String version, String build, String fileName,
            byte[] content) {
        SoftwarePackageEntity entity = new SoftwarePackageEntity();
        entity.setName(name);
        entity.setVersion(version);
        entity.setBuildNumber(build);
        entity.setArchitecture("x86_64");
        entity.setOperatingSystem("el7");
        entity.setFileName(fileName);
        // Size is the byte count of the content, 9 for the UTF-8 bytes of "rpm bytes".
        entity.setSize((long) content.length);
        Long id = softwarePackageRepository.save(entity).getId();
        SoftwarePackageContentEntity packageContent = new SoftwarePackageContentEntity();
        packageContent.setPackageId(id);
        packageContent.setContent(content);
        softwarePackageContentRepository.save(packageContent);
        return softwarePackageService.nullSafeGetPackageByName(fileName);
    }
}
