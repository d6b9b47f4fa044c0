/*
 * Wraps the certificate group repository and returns one page of groups at a time, with the page
 * size, page number and sort taken from the caller's Pageable.
 */
package com.veldevel.ocp.obops.certificate;

import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Reads certificate groups, with their files, from the metadb.
 */
@Component
public class CertificateDaoManager {

    @Autowired
    private CertificateGroupRepository certificateGroupRepository;

    /**
     * The returned Spring Data Page also carries the total element count, so callers can show page
     * numbers from this one call.
     */
    public Page<CertificateGroupEntity> listCertificateGroups(Pageable pageable) {
        return certificateGroupRepository.findAll(pageable);
    }
}
