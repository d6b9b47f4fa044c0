/*
 * Looks up audit metas by method signature or by a combined filter; the search builds a JPA
 * Specification whose predicates are joined with AND, and Spring Data runs it with the paging and
 * sorting of the pageable.
 */
package com.veldevel.ocp.core.metadb.repo.audit.repository;

import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventMetaEntity;
import com.veldevel.ocp.core.metadb.repo.audit.model.AuditMetaQueryParam;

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
import org.springframework.stereotype.Repository;

@Repository
public interface AuditEventMetaRepository
        extends JpaRepository<AuditEventMetaEntity, Long>, JpaSpecificationExecutor<AuditEventMetaEntity> {

    /**
     * Empty when no meta has that signature; the unique column keeps the result to at most one
     * row.
     */
    Optional<AuditEventMetaEntity> findByMethodSignature(String methodSignature);

    /**
     * Metas matching every given filter.
     */
    default Page<AuditEventMetaEntity> findAllByQueryParam(AuditMetaQueryParam param, Pageable pageable) {
        // The lambda reads param only when findAll builds the query, and param must not be null or
        // the first getter call throws.
        Specification<AuditEventMetaEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(param.getEventTypeList())) {
                predicates.add(root.get("eventType").in(param.getEventTypeList()));
            }
            if (CollectionUtils.isNotEmpty(param.getOperationEventList())) {
                predicates.add(root.get("eventName").in(param.getOperationEventList()));
            }
            if (CollectionUtils.isNotEmpty(param.getResourceTypeList())) {
                predicates.add(root.get("resourceType").in(param.getResourceTypeList()));
            }
            if (param.getEnable() != null) {
                predicates.add(cb.equal(root.get("enable"), param.getEnable()));
            }
            // With no filter set the list is empty, and cb.and of nothing is a true conjunction,
            // so every meta matches.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return findAll(spec, pageable);
    }
}
