/*
 * Hands out a stored software package as a local file. The bucket must be the configured system
 * package bucket, the object name finds the package by file name, and that package's id finds its
 * bytes. Every call writes the bytes again to localDir/bucket/objectName and replaces any earlier
 * copy: bucket "pkgs" and object "a.rpm" give localDir/pkgs/a.rpm.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Objects by bucket and name. The system package bucket holds the software packages kept in the
 * metadb, by file name; an object is handed out as a file, copied from the metadb below the local
 * object folder (ocp.file.object-storage.local-dir).
 */
@Service
public class ObjectStorageService {

    /**
     * Without the property, this is the ocp-object-storage folder under the JVM temp dir
     * (java.io.tmpdir).
     */
    @Value("${ocp.file.object-storage.local-dir:${java.io.tmpdir}/ocp-object-storage}")
    private String localDir;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Autowired
    private SoftwarePackageContentRepository softwarePackageContentRepository;

    public Resource loadObjectAsResource(String bucket, String objectName) throws IOException {
        // equals is called on the configured bucket, so a null bucket argument yields false here
        // rather than a NullPointerException.
        ExceptionUtils.notFound(propertyManager.getSysPackageBucket().equals(bucket), ErrorCodes.FILE_META_NOT_FOUND,
                bucket, objectName);
        SoftwarePackageEntity entity = softwarePackageRepository.findByFileName(objectName)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, objectName));
        File file = new File(new File(localDir, bucket), objectName);
        // The bytes are looked up by the package row's id, the same id BuiltInFileService stores
        // as the content's packageId.
        byte[] content = softwarePackageContentRepository.findById(entity.getId())
                .map(SoftwarePackageContentEntity::getContent)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.FILE_META_NOT_FOUND, bucket, objectName));
        Files.createDirectories(file.getParentFile().toPath());
        // written aside and moved, so a reader never sees half a file
        File tmp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".part").toFile();
        Files.write(tmp.toPath(), content);
        // REPLACE_EXISTING lets a later call overwrite the file an earlier call left. The temp
        // file sits in the target's own folder, so the move stays within one file system.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new FileSystemResource(file);
    }
}
