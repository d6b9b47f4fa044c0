/*
 * Uploads built-in package files once at startup and again whenever init is called, guarded by a
 * global lock so that only the instance that wins it does the work. The instance takes the lock
 * (waiting up to five seconds), re-uploads the existing built-in files and then loads matching
 * files from the local directory into the database. Every instance sets the loaded flag, whether
 * it did the load or gave up waiting.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.storage.softwarepackage.BuiltInFileService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BuiltInFilesInitializeLoader {

    /**
     * Defaults to the lib folder under ocp-server in the user's home directory when the property
     * is absent.
     */
    @Value("${ocp.file.local.built-in.dir:#{systemProperties['user.home'].concat('/ocp-server/lib')}}")
    private String localBuiltInDir;

    /**
     * The comma-separated property becomes an array, so the default gives the two entries rpm and
     * tar.gz.
     */
    @Value("#{'${ocp.file.local.built-in.extensions:rpm,tar.gz}'.split(',')}")
    private String[] fileExtensions;

    @Autowired
    private LockManager lockManager;

    @Autowired
    private BuiltInFileService builtInFileService;

    /**
     * Only ever set to true, so after the first init it stays true through later reloads.
     */
    private final AtomicBoolean builtInFilesLoaded = new AtomicBoolean(false);

    public boolean isBuiltFileLoaded() {
        return builtInFilesLoaded.get();
    }

    @PostConstruct
    public void init() throws InterruptedException {
        File baseDir = new File(localBuiltInDir);
        Lock lock = lockManager.obtain(LockKeys.globalKey(this.getClass().getName()), 30);
        boolean tryLock = lock.tryLock(5, TimeUnit.SECONDS);
        if (tryLock) {
            log.info("Load lib files, localBuiltInDir={}", localBuiltInDir);
            try {
                builtInFileService.reUploadBuiltInFiles();
                builtInFileService.loadDirectoryFilesIntoDb(baseDir, fileExtensions);
            } finally {
                lock.unlock();
                // Set in finally, so the flag turns true even when either upload step throws.
                this.builtInFilesLoaded.set(true);
            }
        } else {
            log.info("Another OCP instance is uploading built-in files.");
            this.builtInFilesLoaded.set(true);
        }
    }
}
