package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.property.EditionSpecificProperty;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The software packages kept in the metadb: lookups by id, file name, name, version and
 * architecture, the digests hosts verify downloads with, and the URL hosts download them from.
 * Packages order by version, then build number.
 */
@Slf4j
@Service
public class SoftwarePackageService {

    private static final Comparator<SoftwarePackageMeta> BY_VERSION = Comparator
            .comparing((SoftwarePackageMeta meta) -> new Version(meta.getVersion()))
            .thenComparing(meta -> StringUtils.leftPad(StringUtils.defaultString(meta.getBuildNumber()), 32, '0'));

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Autowired
    private SoftwarePackageContentRepository softwarePackageContentRepository;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Null when no package has the id.
     */
    public SoftwarePackageMeta getPackageById(Long id) {
        return softwarePackageRepository.findById(id).map(SoftwarePackageService::toMeta).orElse(null);
    }

    public Optional<SoftwarePackageMeta> getPackageByFileName(String fileName) {
        return softwarePackageRepository.findByFileName(fileName).map(SoftwarePackageService::toMeta);
    }

    /**
     * Fails with FILE_PACKAGE_NOT_EXIST when no package has the file name.
     */
    public SoftwarePackageMeta nullSafeGetPackageByName(String fileName) {
        return getPackageByFileName(fileName)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, fileName));
    }

    public boolean isPackageExist(String fileName) {
        return softwarePackageRepository.existsByFileName(fileName);
    }

    public List<SoftwarePackageMeta> listByNameAndVersionAndArchitecture(String name, String version,
            String architecture) {
        return softwarePackageRepository.findByNameAndVersionAndArchitecture(name, version, architecture).stream()
                .map(SoftwarePackageService::toMeta)
                .collect(Collectors.toList());
    }

    /**
     * The newest package of the name; fails with FILE_PACKAGE_NOT_EXIST when there is none.
     */
    public SoftwarePackageMeta validateAndGetLatestPackage(String name) {
        return softwarePackageRepository.findByName(name).stream()
                .map(SoftwarePackageService::toMeta)
                .max(BY_VERSION)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, name));
    }

    /**
     * Of packages that share version and build number (and differ, say, in operating system),
     * the one stored last.
     */
    public Optional<SoftwarePackageMeta> selectPriorityPackageFromSameVersionAndBuilderNumber(
            List<SoftwarePackageMeta> packages) {
        return packages.stream().max(Comparator.comparing(SoftwarePackageMeta::getId));
    }

    public Optional<SoftwarePackageMeta> getPackageAndPriority(String name, String version, String buildNumber,
            String architecture) {
        List<SoftwarePackageMeta> candidates = listByNameAndVersionAndArchitecture(name, version, architecture)
                .stream()
                .filter(meta -> StringUtils.equals(meta.getBuildNumber(), buildNumber))
                .collect(Collectors.toList());
        return selectPriorityPackageFromSameVersionAndBuilderNumber(candidates);
    }

    /**
     * The host agent package for the architecture: the newest one, or the newest one of this
     * server's own version (e.g. "4.2.1" of server version "4.2.1-20231025"). Fails with
     * FILE_PACKAGE_NOT_EXIST when there is none.
     */
    public SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion) {
        String agentName = EditionSpecificProperty.getOcpAgentName();
        String ocpVersion = StringUtils.substringBefore(propertyManager.getOcpVersion(), "-");
        return softwarePackageRepository.findByNameAndArchitecture(agentName, architecture).stream()
                .map(SoftwarePackageService::toMeta)
                .filter(meta -> isLatestVersion || new Version(meta.getVersion()).compareTo(new Version(ocpVersion)) == 0)
                .max(BY_VERSION)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST,
                        String.format("[name=%s, version=%s, architecture=%s]", agentName,
                                isLatestVersion ? "latest" : ocpVersion, architecture)));
    }

    /**
     * After this server was upgraded, hosts get the agent package of the server's new version.
     */
    public SoftwarePackageMeta getTryInstallRpmFromSystemUpgrade(long hostId, String architecture) {
        log.info("Choosing the agent package of the server version for host {}", hostId);
        return findMatchingOcpAgentRpm(architecture, false);
    }

    /**
     * The package that stands in for the given parts: the one stored under their file name.
     */
    public Optional<SoftwarePackageMeta> findPackageForStandaloneToDistributedTransition(RpmPackageInfo info) {
        return getPackageByFileName(info.getFileName());
    }

    /**
     * Where hosts download the package from, under this server's address.
     */
    public String getPackageDownloadUrl(Long hostId, SoftwarePackageMeta meta) {
        return String.format("%s/api/v2/software-packages/%d/download", propertyManager.getOcpAddress(),
                meta.getId());
    }

    /**
     * Computes and stores the sha1 of the package when it has none; the given meta is updated.
     */
    @Transactional(rollbackFor = Exception.class)
    public void ensureSha1(SoftwarePackageMeta meta) {
        if (StringUtils.isEmpty(meta.getSha1())) {
            String sha1 = DigestUtils.sha1Hex(loadContent(meta));
            SoftwarePackageEntity entity = nullSafeGetEntity(meta);
            entity.setSha1(sha1);
            softwarePackageRepository.save(entity);
            meta.setSha1(sha1);
        }
    }

    /**
     * Computes and stores the sha256 of the package when it has none; the given meta is updated.
     */
    @Transactional(rollbackFor = Exception.class)
    public void ensureSha256(SoftwarePackageMeta meta) {
        if (StringUtils.isEmpty(meta.getSha256())) {
            String sha256 = DigestUtils.sha256Hex(loadContent(meta));
            SoftwarePackageEntity entity = nullSafeGetEntity(meta);
            entity.setSha256(sha256);
            softwarePackageRepository.save(entity);
            meta.setSha256(sha256);
        }
    }

    private byte[] loadContent(SoftwarePackageMeta meta) {
        return softwarePackageContentRepository.findById(meta.getId())
                .map(SoftwarePackageContentEntity::getContent)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_META_NOT_FOUND, meta.getName(),
                        meta.getFileName()));
    }

    private SoftwarePackageEntity nullSafeGetEntity(SoftwarePackageMeta meta) {
        return softwarePackageRepository.findById(meta.getId())
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, meta.getFileName()));
    }

    private static SoftwarePackageMeta toMeta(SoftwarePackageEntity entity) {
        return SoftwarePackageMeta.builder()
                .id(entity.getId())
                .name(entity.getName())
                .version(entity.getVersion())
                .buildNumber(entity.getBuildNumber())
                .architecture(entity.getArchitecture())
                .operatingSystem(entity.getOperatingSystem())
                .fileName(entity.getFileName())
                .size(entity.getSize())
                .sha1(entity.getSha1())
                .sha256(entity.getSha256())
                .createTime(entity.getCreateTime())
                .build();
    }
}
