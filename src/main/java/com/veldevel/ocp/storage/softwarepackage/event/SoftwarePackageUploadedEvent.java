package com.veldevel.ocp.storage.softwarepackage.event;

import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import org.springframework.context.ApplicationEvent;

/**
 * A software package was stored; the source is its SoftwarePackageMeta.
 */
public class SoftwarePackageUploadedEvent extends ApplicationEvent {

    public SoftwarePackageUploadedEvent(SoftwarePackageMeta source) {
        super(source);
    }
}
