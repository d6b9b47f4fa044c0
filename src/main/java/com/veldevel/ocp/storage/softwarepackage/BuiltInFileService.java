package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.storage.softwarepackage.event.SoftwarePackageUploadedEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The packages this server carries in its built-in folder (rpm and tar.gz files), stored in the
 * metadb as software packages under their file names. Each package stored is announced with a
 * SoftwarePackageUploadedEvent once it is committed.
 */
@Slf4j
@Service
public class BuiltInFileService {

    /**
     * "name-version[-build].ext" of files other than RPMs, e.g. "obproxy-4.2.1-1.tar.gz".
     */
    private static final Pattern FILE_NAME =
            Pattern.compile("^(?<name>.+?)-(?<version>\\d+(?:\\.\\d+)*)(?:-(?<build>.+?))?\\.[a-z.0-9]+$");

    @Value("${ocp.file.local.built-in.dir:#{systemProperties['user.home'].concat('/ocp-server/lib')}}")
    private String localBuiltInDir;

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Autowired
    private SoftwarePackageContentRepository softwarePackageContentRepository;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Files of the built-in folder that are stored already but whose bytes changed (by sha256)
     * are stored again.
     */
    public void reUploadBuiltInFiles() {
        for (File file : listFiles(new File(localBuiltInDir))) {
            softwarePackageRepository.findByFileName(file.getName()).ifPresent(entity -> {
                try {
                    byte[] content = Files.readAllBytes(file.toPath());
                    if (!DigestUtils.sha256Hex(content).equals(entity.getSha256())) {
                        store(file, content, entity);
                    }
                } catch (IOException | RuntimeException e) {
                    log.warn("Cannot upload built-in file {} again", file, e);
                }
            });
        }
    }

    /**
     * Files of the folder with one of the extensions (e.g. "rpm", "tar.gz") that are not stored
     * yet are stored. A missing folder loads nothing.
     */
    public void loadDirectoryFilesIntoDb(File baseDir, String[] fileExtensions) {
        for (File file : listFiles(baseDir)) {
            boolean matches = Arrays.stream(fileExtensions).anyMatch(ext -> file.getName().endsWith("." + ext));
            if (!matches || softwarePackageRepository.existsByFileName(file.getName())) {
                continue;
            }
            try {
                store(file, Files.readAllBytes(file.toPath()), new SoftwarePackageEntity());
            } catch (IOException | RuntimeException e) {
                log.warn("Cannot load built-in file {}", file, e);
            }
        }
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private void store(File file, byte[] content, SoftwarePackageEntity entity) {
        describe(file.getName(), entity);
        entity.setFileName(file.getName());
        entity.setSize((long) content.length);
        entity.setSha1(DigestUtils.sha1Hex(content));
        entity.setSha256(DigestUtils.sha256Hex(content));
        SoftwarePackageEntity saved = transactionTemplate.execute(status -> {
            SoftwarePackageEntity e = softwarePackageRepository.save(entity);
            SoftwarePackageContentEntity contentEntity = new SoftwarePackageContentEntity();
            contentEntity.setPackageId(e.getId());
            contentEntity.setContent(content);
            softwarePackageContentRepository.save(contentEntity);
            return e;
        });
        log.info("Stored built-in file {} as package {}", file, saved.getId());
        eventPublisher.publishEvent(new SoftwarePackageUploadedEvent(
                softwarePackageService.getPackageById(saved.getId())));
    }

    /**
     * Name, version, build, operating system and architecture as the file name tells them; a name
     * that tells none is the whole name before the first dot, with an empty version.
     */
    private static void describe(String fileName, SoftwarePackageEntity entity) {
        if (fileName.endsWith(".rpm")) {
            RpmPackageInfo info = RpmParser.parse(fileName);
            entity.setName(info.getName());
            entity.setVersion(info.getVersion());
            entity.setBuildNumber(info.getBuildNumber());
            entity.setOperatingSystem(info.getOperatingSystem());
            entity.setArchitecture(info.getArchitecture());
            return;
        }
        Matcher matcher = FILE_NAME.matcher(fileName);
        if (matcher.matches()) {
            entity.setName(matcher.group("name"));
            entity.setVersion(matcher.group("version"));
            entity.setBuildNumber(matcher.group("build"));
        } else {
            entity.setName(fileName.split("\\.")[0]);
            entity.setVersion("");
        }
    }
}
