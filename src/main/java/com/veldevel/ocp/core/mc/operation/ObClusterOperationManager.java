/*
 * Reads one database cluster row by its metadb id, as either the full entity or its overview
 * projection. Each lookup returns an Optional that is empty when no row has that id.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The database clusters a management instance records in its metadb; here this server's.
 */
@Component
@RequiredArgsConstructor
public class ObClusterOperationManager {

    private final ObClusterRepository obClusterRepository;
    private final ObClusterOverviewRepository obClusterOverviewRepository;

    public Optional<ObClusterEntity> getObClusterEntity(Long clusterId) {
        return obClusterRepository.findById(clusterId);
    }

    public Optional<ObClusterOverview> getObClusterOverview(Long clusterId) {
        // Each found row is cast to ObClusterOverview as it is mapped, so the repository's element
        // type must allow that cast.
        return obClusterOverviewRepository.findById(clusterId).map(ObClusterOverview.class::cast);
    }
}
