/*
 * Supplies audit descriptors for SOP tasks: given a task ID, it loads the task from
 * SopTaskRepository and returns a ResourceDescriptor with that ID and the task's name.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.audit.accessor.ResourceAccessor;
import com.veldevel.ocp.core.metadb.repo.audit.model.ResourceDescriptor;
import com.veldevel.ocp.service.sop.entity.SopTaskEntity;
import com.veldevel.ocp.service.sop.repository.SopTaskRepository;

import org.springframework.stereotype.Repository;

@Repository
public class SopTaskResourceAccessor implements ResourceAccessor {

    private final SopTaskRepository sopTaskRepository;

    public SopTaskResourceAccessor(SopTaskRepository sopTaskRepository) {
        this.sopTaskRepository = sopTaskRepository;
    }

    @Override
    public ResourceDescriptor resourceDescriptor(long resourceId) {
        // An unknown ID throws NotFoundException carrying COMMON_NOT_FOUND, the entity class and
        // the ID, so a descriptor is returned only for an existing task.
        SopTaskEntity task = sopTaskRepository.findById(resourceId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, SopTaskEntity.class, resourceId));

        return ResourceDescriptor.builder()
                .resourceId(resourceId)
                .resourceName(task.getName())
                .build();
    }

}
