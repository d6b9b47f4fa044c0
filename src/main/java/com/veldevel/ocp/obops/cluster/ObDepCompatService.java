package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.version.ob.ObVersion;

import java.io.File;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Where the files that come with each server version are kept: the directory
 * ocp.ob.version-files-dir holds one directory per short version.
 */
@Service
public class ObDepCompatService {

    public static final String DEPS_COMPAT_FILE_NAME = "deps_compat.yml";

    @Value("${ocp.ob.version-files-dir:${user.home}/ocp/ob-versions}")
    private String versionFilesDir;

    /**
     * The dependency compatibility file of the version; empty when it is not there.
     */
    public Optional<File> getObDepCompatFile(ObVersion version) {
        File file = new File(new File(versionFilesDir, version.getShortVersion()), DEPS_COMPAT_FILE_NAME);
        return file.isFile() ? Optional.of(file) : Optional.empty();
    }
}
