/*
 * Builds Specification predicates over HostEntity for HostRepository's JpaSpecificationExecutor,
 * which callers combine with and or or. An empty collection becomes a constant true or false
 * predicate instead of an IN over nothing. A keyword search builds one OR over IP and name for
 * each key.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.Collection;
import java.util.List;

import jakarta.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications over HostEntity. Patterns in ipOrNameLike are LIKE patterns with '\' as escape
 * character.
 */
public final class HostSpecs {

    /**
     * Holds only static factories, so it has no instances.
     */
    private HostSpecs() {}

    /**
     * An empty collection matches no host.
     */
    public static Specification<HostEntity> idIn(Collection<Long> ids) {
        // cb.disjunction() is an OR of no terms, which is false, so an empty id filter selects
        // nothing rather than everything.
        return (root, query, cb) -> CollectionUtils.isEmpty(ids) ? cb.disjunction() : root.get("id").in(ids);
    }

    /**
     * An empty collection excludes no host.
     */
    public static Specification<HostEntity> idNotIn(Collection<Long> ids) {
        // cb.conjunction() is an AND of no terms, which is true, so the NOT IN is dropped when
        // there is nothing to exclude.
        return (root, query, cb) -> CollectionUtils.isEmpty(ids) ? cb.conjunction() : cb.not(root.get("id").in(ids));
    }

    /**
     * A null or empty list does not filter.
     */
    public static Specification<HostEntity> statusIn(List<HostStatus> statusList) {
        // Uses the same always-true conjunction as idNotIn when there is nothing to filter by.
        return (root, query, cb) -> CollectionUtils.isEmpty(statusList) ? cb.conjunction()
                : root.get("status").in(statusList);
    }

    public static Specification<HostEntity> vpcIdAndIpEq(Long vpcId, String innerIpAddress) {
        // Reaches the VPC id through the vpc association, with both values compared exactly.
        return (root, query, cb) -> cb.and(
                cb.equal(root.get("vpc").get("id"), vpcId),
                cb.equal(root.get("innerIpAddress"), innerIpAddress));
    }

    public static Specification<HostEntity> vpcIdAndIpAndSshPortEq(Long vpcId, String innerIpAddress,
            Integer sshPort) {
        // The full unique key of compute_host, so at most one host matches.
        return (root, query, cb) -> cb.and(
                cb.equal(root.get("vpc").get("id"), vpcId),
                cb.equal(root.get("innerIpAddress"), innerIpAddress),
                cb.equal(root.get("sshPort"), sshPort));
    }

    /**
     * Hosts whose inner IP or name contains any of the keys.
     */
    public static Specification<HostEntity> ipOrNameLike(List<String> keys) {
        return (root, query, cb) -> {
            Predicate[] predicates = keys.stream()
                    .map(key -> "%" + key + "%")
                    .map(pattern -> cb.or(
                            cb.like(root.get("innerIpAddress"), pattern, '\\'),
                            cb.like(root.get("name"), pattern, '\\')))
                    .toArray(Predicate[]::new);
            // An OR over the keys, so a host matches when any key hits. With an empty key list,
            // cb.or() has no terms and matches nothing.
            return cb.or(predicates);
        };
    }
}
