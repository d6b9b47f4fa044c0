/*
 * Listens for BuiltInConfChangedEvent and reruns the built-in file loader's init, so the
 * lock-guarded re-upload and directory scan happen again while the application runs.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.event.BuiltInConfChangedEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class BuiltInConfChangedListener implements ApplicationListener<BuiltInConfChangedEvent> {
    @Autowired
    private BuiltInFilesInitializeLoader builtInFilesInitializeLoader;

    @Override
    public void onApplicationEvent(BuiltInConfChangedEvent event) {
        log.info("Built in conf changed, event={}", event);
        try {
            builtInFilesInitializeLoader.init();
        } catch (InterruptedException e) {
            // An interruption while waiting for the loader's lock is only logged here and not
            // rethrown.
            log.error("Reload built-in files error.", e);
        }
    }

}
