/*
 * Wraps the arbitration service repository with lookups that throw on a missing id, a
 * priority-ordered group listing and single-field updates. Each updater loads the row through
 * nullSafeGet, sets one field and flushes inside its own transaction, so an unknown id aborts with
 * NotFoundException before anything is written. listByArbGroupId defines the member order that
 * ArbitrationGroupService shows, and updateArbitrationGroupPriority reuses that order to renumber
 * the members.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes arbitration service rows in the metadb.
 */
@Slf4j
@Component
public class ArbitrationDaoManager {

    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;

    /**
     * A missing id raises NotFoundException (COMMON_NOT_FOUND).
     */
    public ArbitrationServiceEntity nullSafeGet(Long id) {
        // The exception carries the entity name and the id as its message arguments.
        return arbitrationServiceRepository.findById(id).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ArbitrationService", id));
    }

    /**
     * Ids not found are left out; the clusters of each service are loaded too.
     */
    public List<ArbitrationServiceEntity> listByIdIn(Collection<Long> ids) {
        return arbitrationServiceRepository.findAllByIdIn(ids);
    }

    /**
     * The group's services by priority, those without one last.
     */
    public List<ArbitrationServiceEntity> listByArbGroupId(Long groupId) {
        // Sorted in memory by priority ascending, nulls after all numbered ones, then by id so
        // ties and several nulls keep a fixed order. Example: priorities 2, null, 1, 1 on ids 5,
        // 6, 7, 8 give ids 7, 8, 5, 6.
        return arbitrationServiceRepository.findAllByArbitrationServiceGroupId(groupId).stream()
                .sorted(Comparator.comparing(ArbitrationServiceEntity::getPriority,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(ArbitrationServiceEntity::getId))
                .collect(Collectors.toList());
    }

    public ArbitrationServiceEntity save(ArbitrationServiceEntity entity) {
        // saveAndFlush writes at once, so database errors surface here rather than at commit; use
        // the returned entity afterwards.
        return arbitrationServiceRepository.saveAndFlush(entity);
    }

    /**
     * A missing id is a no-op.
     */
    public void deleteArbitrationService(Long id) {
        arbitrationServiceRepository.deleteById(id);
    }

    /**
     * Runs in its own transaction, rolled back on any exception, checked ones included; an unknown
     * id throws before the status is set.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateArbitrationStatus(Long id, ArbitrationServiceStatus status) {
        ArbitrationServiceEntity entity = nullSafeGet(id);
        entity.setStatus(status);
        arbitrationServiceRepository.saveAndFlush(entity);
    }

    /**
     * Same pattern as the status update, applied to the version column.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateArbitrationVersion(Long id, String version) {
        ArbitrationServiceEntity entity = nullSafeGet(id);
        entity.setVersion(version);
        arbitrationServiceRepository.saveAndFlush(entity);
    }

    /**
     * Renumbers the priorities of the group's services 1, 2, ... in their current order, closing
     * the gaps a removed member leaves.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateArbitrationGroupPriority(ArbitrationServiceGroupEntity group) {
        // Renumbering follows the listByArbGroupId order, so members without a priority get the
        // highest numbers and ties are split by id. Example: priorities 1, 3, null become 1, 2, 3.
        List<ArbitrationServiceEntity> services = listByArbGroupId(group.getId());
        int priority = 1;
        for (ArbitrationServiceEntity service : services) {
            service.setPriority(priority++);
        }
        // All rows are written in a single flush inside the transaction; an empty group writes
        // nothing and logs a count of 0.
        arbitrationServiceRepository.saveAllAndFlush(services);
        log.info("Arbitration group {} priorities renumbered for {} services", group.getName(), services.size());
    }
}
