/*
 * Extracts files from uploaded software packages and hands them to pluggable handlers. Each upload
 * event queues a task on the extractRpmExecutor pool, so the publishing thread does not wait for
 * the download or extraction. The task keeps the handlers whose isActive accepts the package and
 * extracts the union of the files they name in one pass into a directory under /tmp. Each handler
 * then gets a map of only its own files, and any exception thrown out of an attempt makes the
 * retryer try again.
 */
package com.veldevel.ocp.service.event;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmContentUtils;
import com.veldevel.ocp.service.util.AuthUtils;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.softwarepackage.event.SoftwarePackageUploadedEvent;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * extract files from an uploaded rpm package for the active content handlers
 *
 */
@Component
@Slf4j
public class RpmExtractListener implements ApplicationListener<SoftwarePackageUploadedEvent> {

    @Autowired
    private ObjectStorageService objectStorageServiceProxy;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    @Qualifier("extractRpmExecutor")
    private ThreadPoolTaskExecutor extractRpmExecutor;

    /**
     * Filled once in init and only read afterwards, so handlers that are not beans at that point
     * are never consulted.
     */
    private List<RpmContentHandler> rpmContentHandlers;

    @PostConstruct
    public void init() {
        rpmContentHandlers = new ArrayList<>(BeanUtils.getBeansOfType(RpmContentHandler.class).values());
    }

    @Override
    public void onApplicationEvent(SoftwarePackageUploadedEvent event) {
        SoftwarePackageMeta softwarePackageMeta = (SoftwarePackageMeta) event.getSource();

        // Every exception type is retried after a 3 second pause, and the third failed attempt
        // stops the retryer: at most three tries and 6 seconds of waiting.
        Retryer<Void> retryer = RetryerBuilder.<Void>newBuilder()
                .retryIfExceptionOfType(Exception.class)
                .withWaitStrategy(WaitStrategies.fixedWait(3, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                .build();

        Runnable task = () -> {
            String rpmName = softwarePackageMeta.getFileName();
            try {
                retryer.call(() -> {
                    AuthUtils.asUser("system");
                    extractRpm(rpmName);
                    return null;
                });
            } catch (ExecutionException | RetryException e) {
                log.warn("extract rpm failed, rpmName={}", rpmName, e);
            }
        };
        extractRpmExecutor.submit(task);
    }

    public void extractRpm(String rpmName) {
        List<RpmContentHandler> activeHandlers = rpmContentHandlers.stream()
                .filter(handler -> handler.isActive(rpmName)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(activeHandlers)) {
            log.info("Current package is {}, do not need to extract rpm.", rpmName);
            return;
        }
        extractRpm(rpmName, activeHandlers);
    }

    /**
     * Each handler's getExtractFiles is called here and again in the dispatch loop, so it must
     * return the same names for the same package both times.
     */
    public void extractRpm(String rpmName, List<RpmContentHandler> handlers) {
        List<String> extractFiles = handlers.stream()
                .flatMap(handler -> handler.getExtractFiles(rpmName).stream())
                .collect(Collectors.toList());
        log.info("extract rpm start, rpmName={}, extractFiles={}", rpmName, extractFiles);
        File rpmPath;
        try {
            // Resource.getFile throws IOException when the stored object cannot be reached as a
            // local file, and that ends the attempt.
            rpmPath = objectStorageServiceProxy.loadObjectAsResource(
                    propertyManager.getSysPackageBucket(), rpmName).getFile();
        } catch (IOException e) {
            throw new RuntimeException("failed to load rpm file " + rpmName, e);
        }

        File workPath = resolveWorkPath(rpmName);
        // Removes leftovers from an earlier failed attempt, which used the same directory because
        // the path depends only on the package name.
        FileUtils.deleteQuietly(workPath);
        try {
            FileUtils.forceMkdir(workPath);
        } catch (IOException e) {
            throw new RuntimeException("failed to create work directory " + workPath, e);
        }

        Map<String, String> map;
        try {
            // The result maps each requested path to the path of its extracted copy, and the loop
            // below reads it back that way.
            map = RpmContentUtils.extractFileList(rpmPath.toString(), extractFiles, workPath.toString());
        } catch (IOException e) {
            throw new RuntimeException("failed to extract rpm file " + rpmName, e);
        }

        boolean handleFilesFailed = false;
        for (RpmContentHandler handler : handlers) {
            Map<String, File> extractedFileMap = new HashMap<>();

            for (String extractFile : handler.getExtractFiles(rpmName)) {
                // A requested file missing from the result throws IllegalArgumentException outside
                // the handler try block, so it ends the whole attempt rather than only this
                // handler.
                Validate.isTrue(map.containsKey(extractFile));
                File targetFile = new File(map.get(extractFile));
                extractedFileMap.put(extractFile, targetFile);
            }

            try {
                handler.handleExtractedFiles(rpmName, extractedFileMap);
            } catch (Exception e) {
                handleFilesFailed = true;
                log.warn("failed to handle extracted files, rpmName={}, ", rpmName, e);
            }
        }

        FileUtils.deleteQuietly(workPath);

        // Reported only after every handler has had its turn and the work directory is removed, so
        // a retry starts from a fresh extraction.
        ExceptionUtils.unExpected(!handleFilesFailed,
                "failed to handle extracted files", "rpmName=" + rpmName);
        log.info("extract rpm end, rpmName={}", rpmName);
    }

    /**
     * Builds /tmp/<rpmName> and rejects any name whose canonical path is not inside /tmp. For
     * example, "pkg.rpm" gives /tmp/pkg.rpm and is accepted, while "../tmpx" resolves to /tmpx,
     * which fails the "/tmp/" prefix test because of the appended separator.
     */
    private static File resolveWorkPath(String rpmName) {
        File baseDir = new File("/tmp");
        File workPath = new File(baseDir, rpmName);
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!workPath.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("invalid rpm name " + rpmName);
            }
        } catch (IOException e) {
            throw new RuntimeException("failed to resolve work directory for " + rpmName, e);
        }
        return workPath;
    }

    /**
     * A handler names the package paths it needs and later receives a map from each requested path
     * to its extracted local file; isActive accepts every package by default.
     */
    public interface RpmContentHandler {
        default boolean isActive(String rpmName) {
            return true;
        }

        List<String> getExtractFiles(String rpmName);

        void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException;
    }

    @Order(1)
    public abstract static class SingleFileRpmContentHandler implements RpmContentHandler {
        @Override
        public final List<String> getExtractFiles(String rpmName) {
            return Collections.singletonList(getExtractFile());
        }

        protected abstract String getExtractFile();

        @Override
        public final void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException {
            Validate.isTrue(extractedFileMap.size() == 1);
            File file = extractedFileMap.values().iterator().next();
            handleExtractedFile(rpmName, file);
        }

        protected abstract void handleExtractedFile(String rpmName, File file) throws IOException;
    }

}
