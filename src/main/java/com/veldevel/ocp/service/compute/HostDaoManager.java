/*
 * Looks up and changes host rows by composing JPA Specifications over HostRepository. Public
 * queries start either from idSpecWithAuth, which limits results to hosts the caller may read, or
 * from idSpec, which adds no condition. Most filter helpers first run a repository query for
 * matching host ids and wrap the result as an id IN or NOT IN condition. When their input is empty
 * they return an always-true conjunction, so building a specification can already touch the
 * database. updateStatus and batchUpdateHostStatus refuse OFFLINE, which must go through
 * compareAndUpdateStatus, and only updateStatus publishes a CMDB server-state event.
 */
package com.veldevel.ocp.service.compute;

import com.google.common.collect.Sets;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostSpecs;
import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.cmdb.event.CmdbSyncEventPublisher;
import com.veldevel.ocp.service.cmdb.model.UpdateServerStateProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class HostDaoManager {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private AuthorizationFacade authorizationFacade;

    @Autowired
    private CmdbSyncEventPublisher cmdbSyncEventPublisher;
    @Autowired
    private HostServiceRepository hostServiceRepository;

    @Autowired
    private TagService tagService;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    public HostEntity findHostEntity(long id) {
        return nullSafeGet(id);
    }

    public Page<HostEntity> findAll(QueryHostParams params, Pageable pageable) {
        // A keyword that IS_BATCH_QUERY accepts is split into several terms by keywordIn; any
        // other keyword is matched as a single escaped LIKE term.
        if (OcpConstant.IS_BATCH_QUERY.test(params.getKeyword())) {
            return findAllByKeywordIn(params, pageable);
        }
        return findByStatusAndKeywordAndServiceType(params, pageable);
    }

    /**
     * Combines the read-permission filter, a service-name match within OB_CLUSTER services and an
     * exact inner IP match; an empty cluster name or IP drops that condition, so with both empty
     * only the permission filter applies.
     */
    public List<HostEntity> findAll(FindHostParams params) {
        return hostRepository.findAll(
                Specification.where(idSpecWithAuth())
                        .and(serviceTypeAndNameLike(HostServiceType.OB_CLUSTER, params.getClusterName())
                                .and(innerIpAddressEqual(params.getInnerIpAddress()))));
    }

    /**
     * Permission is checked here against the identifier set directly rather than through
     * idSpecWithAuth. A null set means the lookup runs with an empty exclusion set. In include
     * mode an empty id set yields Optional.empty without any query, otherwise the search is
     * restricted to those ids. In exclude mode an empty set gives the unrestricted lookup, and a
     * non-empty one skips those ids.
     */
    public Optional<HostEntity> findByVpcAndIpAndSshPort(String vpcName, String ipAddress, Integer sshPort) {
        Set<Long> ids;
        IdentifiersSet set = authorizationFacade.getAuthorizedIdentifiers("HOST", "READ");
        if (set == null) {
            return hostRepository
                    .findByVpcAndInnerIpAddressAndSshPortAndNotInIdSet(vpcName, ipAddress, sshPort, Sets.newHashSet());
        }

        // If the ids contain the wildcard entry the set becomes empty; otherwise every entry goes
        // through Long.parseLong, which throws NumberFormatException on a non-numeric one.
        if (set.getIds().contains("*")) {
            ids = Sets.newHashSet();
        } else {
            ids = set.getIds().stream().map(Long::parseLong).collect(Collectors.toSet());
        }

        if (set.isInclude()) {
            return ids.size() == 0 ? Optional.empty() :
                    hostRepository.findByVpcAndInnerIpAddressAndSshPortAndInIdSet(vpcName, ipAddress, sshPort, ids);
        } else {
            return ids.size() == 0 ? hostRepository.findByVpcAndInnerIpAddressAndSshPort(vpcName, ipAddress, sshPort) :
                    hostRepository
                            .findByVpcAndInnerIpAddressAndSshPortAndNotInIdSet(vpcName, ipAddress, sshPort, ids);
        }
    }

    /**
     * Uses idSpec, which carries no read-permission check, like the other single-purpose finders
     * below it.
     */
    public List<HostEntity> findByVpcIdAndIp(Long vpcId, String innerIpAddress) {
        return hostRepository.findAll(Specification.where(idSpec()).and(HostSpecs.vpcIdAndIpEq(vpcId, innerIpAddress)));
    }

    public List<HostEntity> findByVpcIdAndIpAndSshPort(Long vpcId, String hostIpAddress, Integer sshPort) {
        return hostRepository.findAll(Specification.where(idSpec())
                .and(HostSpecs.vpcIdAndIpAndSshPortEq(vpcId, hostIpAddress, sshPort)));
    }

    public Page<HostEntity> findByStatus(List<HostStatus> statusList, Pageable pageable) {
        return hostRepository.findAll(Specification.where(idSpec()).and(HostSpecs.statusIn(statusList)), pageable);
    }

    public Page<HostEntity> findByServiceTypeAndServiceName(HostServiceType serviceType,
            String serviceName, Pageable pageable) {
        return hostRepository.findAll(Specification.where(idSpec())
                .and(serviceTypeAndNameEqual(serviceType, serviceName)), pageable);
    }

    /**
     * Hosts with any of the excluded service types are removed by id; an empty exclusion list
     * leaves only the status filter.
     */
    public Page<HostEntity> findByStatusAndExcludedServiceType(List<HostStatus> statusList,
            List<HostServiceType> excludedServiceTypeList, Pageable pageable) {
        return hostRepository.findAll(Specification.where(idSpec())
                .and(HostSpecs.statusIn(statusList))
                .and(serviceTypeNotIn(excludedServiceTypeList)), pageable);
    }

    /**
     * Unpaged, so every ONLINE or AVAILABLE host is loaded at once, with no permission filter.
     */
    public List<HostEntity> findAvailableHosts() {
        return findByStatus(Arrays.asList(HostStatus.ONLINE, HostStatus.AVAILABLE), Pageable.unpaged()).getContent();
    }

    /**
     * The result is the repository's affected-row count; a 0 is only logged as a warning and not
     * thrown, so callers must check it to learn whether the change took place.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int compareAndUpdateStatus(long id, HostStatus newStatus, HostStatus oldStatus) {
        String logStr = String.format("host id: %s, new status: %s, old status: %s", id, newStatus, oldStatus);
        log.info("begin to compare and update status, {}", logStr);
        int affectRows = hostRepository.compareAndUpdateStatus(id, newStatus, oldStatus);
        if (affectRows > 0) {
            log.info("update host status success, {}", logStr);
        } else {
            log.warn("update host status failed, host status already bean updated, {}", logStr);
        }
        return affectRows;
    }

    @Transactional(rollbackFor = Throwable.class)
    public HostEntity updateStatus(long id, HostStatus status) {
        // OFFLINE is rejected with IllegalArgumentException, so that transition only happens
        // through the compare-and-update path.
        Validate.isTrue(status != HostStatus.OFFLINE,
                "please use compareAndUpdateStatus to update host status to OFFLINE");
        HostEntity host = findHostEntity(id);
        HostStatus originalStatus = host.getStatus();
        host.setStatus(status);
        HostEntity updated = hostRepository.save(host);
        log.info("Updated host status: host [{}:{}], from status [{}] to [{}]",
                updated.getId(), updated.getInnerIpAddress(), originalStatus, updated.getStatus());
        // The event carries the requested status and the host's serial number; if publishing
        // throws, rollbackFor = Throwable also undoes the saved status.
        cmdbSyncEventPublisher.updateServerState(UpdateServerStateProperty.builder()
                .hostStatus(status)
                .serialNumber(host.getSerialNumber()).build());
        return updated;
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateArchitecture(long id, String architecture) {
        HostEntity host = findHostEntity(id);
        host.setArchitecture(architecture);
        hostRepository.save(host);
    }

    /**
     * Unlike updateStatus, this does no not-found check and publishes no CMDB event; ids without a
     * row are simply absent from findAllById's result, so the returned list can be shorter than
     * hostIds.
     */
    public List<HostEntity> batchUpdateHostStatus(List<Long> hostIds, HostStatus status) {
        Validate.isTrue(status != HostStatus.OFFLINE,
                "please use compareAndUpdateStatus to update host status to OFFLINE");
        List<HostEntity> hostEntityList = hostRepository.findAllById(hostIds);
        hostEntityList.forEach(hostEntity -> hostEntity.setStatus(status));
        return hostRepository.saveAll(hostEntityList);
    }

    /**
     * Each helper here runs while the specification is built, several of them querying host ids up
     * front, and all conditions are ANDed. The keyword has its LIKE wildcards escaped before
     * keywordLike uses it.
     */
    private Page<HostEntity> findByStatusAndKeywordAndServiceType(QueryHostParams params, Pageable pageable) {
        String keywordLike = SqlUtils.escapeWildcards(params.getKeyword());
        return hostRepository.findAll(Specification.where(idSpecWithAuth())
                .and(tagIdIn(params.getTagIdList()))
                .and(idcIdIn(params.getIdcIdList()))
                .and(kindIn(params.getKindList()))
                .and(HostSpecs.statusIn(params.getStatusList()))
                .and(keywordLike(keywordLike))
                .and(serviceTypeIn(params.getIncludedServiceTypes()))
                .and(serviceTypeNotIn(params.getExcludedServiceTypes()))
                .and(hostTypeIn(params.getHostTypeIdList()))
                .and(regionIdIn(params.getRegionIdList())), pageable);
    }

    /**
     * Uses the same filters as the LIKE search, except that the unescaped keyword goes to
     * keywordIn, which splits it and escapes each term itself.
     */
    private Page<HostEntity> findAllByKeywordIn(QueryHostParams params, Pageable pageable) {
        String keyword = params.getKeyword();
        return hostRepository.findAll(Specification.where(idSpecWithAuth())
                .and(tagIdIn(params.getTagIdList()))
                .and(idcIdIn(params.getIdcIdList()))
                .and(kindIn(params.getKindList()))
                .and(HostSpecs.statusIn(params.getStatusList()))
                .and(keywordIn(keyword))
                .and(serviceTypeIn(params.getIncludedServiceTypes()))
                .and(serviceTypeNotIn(params.getExcludedServiceTypes()))
                .and(hostTypeIn(params.getHostTypeIdList()))
                .and(regionIdIn(params.getRegionIdList())), pageable);
    }

    /**
     * Resolves the tags to host ids through the tag service, so a host passes if it carries any of
     * the listed tags.
     */
    private Specification<HostEntity> tagIdIn(List<Long> tagIdList) {
        if (CollectionUtils.isEmpty(tagIdList)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        List<TagResourceMapping> all =
                tagService.findTagMappingByTagIdsAndResourceType(tagIdList, TagResourceType.HOST);
        List<Long> hostIds = all.stream().map(TagResourceMapping::getResourceId).collect(Collectors.toList());
        return (root, query, criteriaBuilder) -> root.get("id").in(hostIds);
    }

    private Specification<HostEntity> idSpec() {
        return Specification.where(((root, query, cb) -> cb.conjunction()));
    }

    /**
     * When the helper reports access to all hosts, no condition is added; otherwise results are
     * limited to the accessible host ids.
     */
    private Specification<HostEntity> idSpecWithAuth() {
        ResourceArrayList accessibleResources = resourceFilterHelper.getAccessibleResources("HOST:READ");
        if (!accessibleResources.isAllResource()) {
            return Specification.where(HostSpecs.idIn(accessibleResources));
        }

        return Specification.where((root, query, cb) -> cb.conjunction());
    }

    @Deprecated
    private Specification<HostEntity> idSpecDeprecated() {
        Set<Long> ids;
        IdentifiersSet set = authorizationFacade.getAuthorizedIdentifiers("HOST", "READ");
        if (set == null) {
            return HostSpecs.idNotIn(Sets.newHashSet());
        }

        if (set.getIds().contains("*")) {
            ids = Sets.newHashSet();
        } else {
            ids = set.getIds().stream().map(Long::parseLong).collect(Collectors.toSet());
        }
        return set.isInclude() ? HostSpecs.idIn(ids) : HostSpecs.idNotIn(ids);
    }

    private Specification<HostEntity> keywordIn(String keyword) {
        List<String> keyList = Arrays.stream(keyword.split("(,|\\s)+"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (keyList.isEmpty()) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        } else {
            // A host matches when its IP or name is LIKE any escaped term, or when one of its
            // services has a name containing any raw term.
            return Specification.where(HostSpecs.ipOrNameLike(
                    keyList.stream().map(SqlUtils::escapeWildcards).collect(Collectors.toList())))
                    .or(HostSpecs.idIn(getHostIdByServiceNameLike(keyList)));
        }
    }

    private List<Long> getHostIdByServiceNameLike(List<String> keyList) {
        // Matching happens in memory over every service name and host id pair, using
        // case-sensitive String.contains and skipping null names.
        List<Pair<String, Long>> allNameAndHostId = hostServiceRepository.findAllNameAndHostId();
        BiPredicate<String, List<String>> predicate =
                (serviceName, nameLikeList) -> serviceName != null
                        && keyList.stream().anyMatch(serviceName::contains);
        // Example: the terms [db] against the pairs (db-main, 7), (web, 8), (mydb, 7) keep both
        // pairs for host 7, and distinct reduces them to [7].
        return allNameAndHostId.stream()
                .filter(p -> predicate.test(p.getLeft(), keyList))
                .map(Pair::getRight)
                .distinct()
                .collect(Collectors.toList());

    }

    private Specification<HostEntity> keywordLike(String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        } else {
            // The repository resolves the already escaped keyword to host ids, and the result
            // becomes an id IN condition.
            Set<Long> idSet = hostRepository.findIdByKeyword(keyword);
            return HostSpecs.idIn(idSet);
        }
    }

    /**
     * Same pattern as the next helpers: an empty list adds no condition, otherwise the matching
     * host ids are fetched now and become an IN filter.
     */
    private Specification<HostEntity> hostTypeIn(List<Long> hostTypeIdList) {
        if (ObjectUtils.isEmpty(hostTypeIdList)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        List<Long> idSet = hostRepository.findHostIdByHostTypeIdIn(hostTypeIdList);
        return HostSpecs.idIn(idSet);
    }

    private Specification<HostEntity> regionIdIn(List<Long> regionIdList) {
        if (ObjectUtils.isEmpty(regionIdList)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        Set<Long> idSet = hostRepository.findIdByRegionIds(regionIdList);
        return HostSpecs.idIn(idSet);
    }

    private Specification<HostEntity> serviceTypeIn(List<HostServiceType> serviceTypeList) {
        if (ObjectUtils.isEmpty(serviceTypeList)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        Set<Long> idSet = hostRepository.findIdByServiceTypes(serviceTypeList);
        return HostSpecs.idIn(idSet);
    }

    /**
     * Excludes by id every host that has at least one of the listed service types, even if it also
     * has others.
     */
    private Specification<HostEntity> serviceTypeNotIn(List<HostServiceType> serviceTypeList) {
        if (ObjectUtils.isEmpty(serviceTypeList)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        Set<Long> idSet = hostRepository.findIdByServiceTypes(serviceTypeList);
        return HostSpecs.idNotIn(idSet);
    }

    /**
     * Both a service type and a non-empty name are needed; if either is missing, the filter is
     * dropped rather than matching nothing.
     */
    private Specification<HostEntity> serviceTypeAndNameEqual(HostServiceType serviceType, String serviceName) {
        if (ObjectUtils.isEmpty(serviceType) || StringUtils.isEmpty(serviceName)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        Set<Long> idSet = hostRepository.findIdByServiceTypeAndServiceName(serviceType, serviceName);
        return HostSpecs.idIn(idSet);
    }

    /**
     * Follows the same rule as the exact variant, but uses the repository's Like lookup for the
     * name.
     */
    private Specification<HostEntity> serviceTypeAndNameLike(HostServiceType serviceType, String serviceName) {
        if (ObjectUtils.isEmpty(serviceType) || StringUtils.isEmpty(serviceName)) {
            return (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        }
        Set<Long> idSet = hostRepository.findIdByServiceTypeAndServiceNameLike(serviceType, serviceName);
        return HostSpecs.idIn(idSet);
    }

    /**
     * Unlike the id-set helpers, this one and the next two decide inside the lambda at query time
     * and need no extra query; this condition follows the host's idc association to its id.
     */
    private Specification<HostEntity> idcIdIn(List<Long> idcIdList) {
        return (root, query, criteriaBuilder) -> ObjectUtils.isEmpty(idcIdList) ? criteriaBuilder.conjunction()
                : root.get("idc").get("id").in(idcIdList);
    }

    private Specification<HostEntity> kindIn(List<HostKind> kindList) {
        return (root, query, criteriaBuilder) -> ObjectUtils.isEmpty(kindList) ? criteriaBuilder.conjunction()
                : root.<HostKind>get("kind").in(kindList);
    }

    /**
     * A null or empty IP adds no condition; otherwise the match is exact.
     */
    private Specification<HostEntity> innerIpAddressEqual(String innerIpAddress) {
        return (root, query, criteriaBuilder) -> StringUtils.isEmpty(innerIpAddress) ? criteriaBuilder.conjunction()
                : criteriaBuilder.equal(root.<String>get("innerIpAddress"), innerIpAddress);
    }

    /**
     * Throws NotFoundException with COMMON_NOT_FOUND, the HostEntity name and the id; the
     * exception is built only when the row is missing.
     */
    private HostEntity nullSafeGet(long id) throws NotFoundException {
        return hostRepository.findById(id)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND,
                        HostEntity.class.getSimpleName(), id));
    }

    /**
     * Returns the repository's host ids with no permission filter.
     */
    public List<Long> findAllIds() {
        return hostRepository.findAllIds();
    }
}
