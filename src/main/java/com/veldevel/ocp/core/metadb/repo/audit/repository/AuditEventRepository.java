/*
 * Reads audit events by task, as the distinct list of operators, and through a paged search that
 * turns AuditHistoryQueryParam into criteria predicates joined with AND. Writes go through the
 * inherited JpaRepository methods, which also save an event's resource rows by cascade.
 */
package com.veldevel.ocp.core.metadb.repo.audit.repository;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventEntity;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventResourceEntity;
import com.veldevel.ocp.core.metadb.repo.audit.model.AuditHistoryQueryParam;
import com.veldevel.ocp.core.metadb.repo.audit.model.EventOperator;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AuditEventRepository
        extends JpaRepository<AuditEventEntity, Long>, JpaSpecificationExecutor<AuditEventEntity> {

    /**
     * A derived query on taskId and status; with several matches only one is returned, and the
     * method name sets no order among them.
     */
    Optional<AuditEventEntity> findFirstByTaskIdAndStatus(long taskId, EventStatus status);

    /**
     * The events of a task, newest first.
     */
    @Query("select e from AuditEventEntity e where e.taskId = :taskId order by e.id desc")
    List<AuditEventEntity> findAllByTask(long taskId);

    /**
     * The constructor expression needs EventOperator's two-argument constructor in this order;
     * distinct works on the id and name pair, so one id recorded under two names yields two
     * entries.
     */
    @Query("select distinct new com.veldevel.ocp.core.metadb.repo.audit.model.EventOperator(e.operatorId, e.operatorName)"
            + " from AuditEventEntity e order by e.operatorName")
    List<EventOperator> findAllOperators();

    /**
     * Events matching every given filter (names and event info by substring, the time range on the
     * start time), newest first unless the pageable sorts otherwise.
     */
    default Page<AuditEventEntity> findAllByQueryParam(AuditHistoryQueryParam param, Pageable pageable) {
        Specification<AuditEventEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(param.getEventTypeList())) {
                predicates.add(root.get("eventType").in(param.getEventTypeList()));
            }
            if (CollectionUtils.isNotEmpty(param.getOperationEventList())) {
                predicates.add(root.get("eventName").in(param.getOperationEventList()));
            }
            if (CollectionUtils.isNotEmpty(param.getOperatorIdList())) {
                predicates.add(root.get("operatorId").in(param.getOperatorIdList()));
            }
            // A null name skips the join; the join is inner, so adding it unconditionally would
            // drop every event that has no resource rows.
            if (param.getResourceName() != null) {
                Join<AuditEventEntity, AuditEventResourceEntity> resources = root.join("resources");
                predicates.add(cb.like(resources.get("resourceName"), "%" + param.getResourceName() + "%"));
                // An event with several resources whose names match would appear once per match
                // through the join; distinct folds these back into one row.
                query.distinct(true);
            }
            if (param.getEventInfo() != null) {
                predicates.add(cb.like(root.get("eventInfo"), "%" + param.getEventInfo() + "%"));
            }
            if (param.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), param.getStatus()));
            }
            // Example: startTime 10:00 and endTime 11:00 keep events that started from 10:00
            // through 11:00, whatever their end time.
            if (param.getStartTime() != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("startTime"), param.getStartTime()));
            }
            if (param.getEndTime() != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("startTime"), param.getEndTime()));
            }
            // Spring Data applies the pageable's sort after this lambda runs and replaces this
            // order only when that sort is non-empty.
            query.orderBy(cb.desc(root.get("id")));
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return findAll(spec, pageable);
    }
}
