/*
 * Pages the agent parameter change history of one service, combining required service predicates
 * with optional ones in an AND-ed Specification that Spring Data runs with the given pageable.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface HostAgentConfigPropertiesChangeHistoryRepository
        extends JpaRepository<HostAgentConfigPropertiesChangeHistoryEntity, Long>,
        JpaSpecificationExecutor<HostAgentConfigPropertiesChangeHistoryEntity> {

    /**
     * Changes of one host or cluster. Each other filter applies only when given: the change time
     * range (inclusive), the exact parameter name, the exact operator and the parameter types.
     */
    default Page<HostAgentConfigPropertiesChangeHistoryEntity> findAllByClusterAndServiceTypeAndUpdateTimeAndNameAndOperator(
            Long serviceId, ServiceType serviceType, OffsetDateTime startTime, OffsetDateTime endTime, String name,
            String operator, List<ParameterType> parameterTypes, Pageable pageable) {
        Specification<HostAgentConfigPropertiesChangeHistoryEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Both service predicates are always added, so a search never spans services; the id
            // alone is not enough, since a host and a cluster may share an id value.
            predicates.add(cb.equal(root.get("serviceId"), serviceId));
            predicates.add(cb.equal(root.get("serviceType"), serviceType));
            // Example: startTime 09:00 with endTime null keeps every change written at or after
            // 09:00; each bound includes its own instant.
            if (startTime != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("updateTime"), startTime));
            }
            if (endTime != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("updateTime"), endTime));
            }
            // StringUtils.isNotEmpty treats null and the empty string alike as absent, while a
            // name made of spaces still filters.
            if (StringUtils.isNotEmpty(name)) {
                predicates.add(cb.equal(root.get("name"), name));
            }
            if (StringUtils.isNotEmpty(operator)) {
                predicates.add(cb.equal(root.get("operator"), operator));
            }
            // A null or empty list of parameter types skips this filter rather than matching
            // nothing.
            if (CollectionUtils.isNotEmpty(parameterTypes)) {
                predicates.add(root.get("parameterType").in(parameterTypes));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return findAll(spec, pageable);
    }
}
