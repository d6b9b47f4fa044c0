/*
 * Looks up log service cluster rows by id through the repository, failing with NotFoundException
 * when a row is absent. The status update reuses that lookup inside one transaction, so a missing
 * id throws before anything is written.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes log service cluster rows in the metadb.
 */
@Component
public class LogServiceDaoManager {

    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    /**
     * A missing id raises NotFoundException (COMMON_NOT_FOUND).
     */
    public LogServiceClusterEntity nullSafeGet(Long id) {
        return logServiceClusterRepository.findById(id).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "LogServiceCluster", id));
    }

    /**
     * Any exception, checked ones included, rolls the status change back.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceClusterStatus(Long id, LogServiceClusterStatus status) {
        LogServiceClusterEntity entity = nullSafeGet(id);
        entity.setStatus(status);
        // Flushing sends the new status to the metadb now, so a database error is raised from this
        // call.
        logServiceClusterRepository.saveAndFlush(entity);
    }
}
