/*
 * Resolves which clusters, tenants, hosts, proxy clusters, binlog clusters and log service
 * clusters are accessible for an action string such as "CLUSTER:READ". Every private helper first
 * checks that the action's prefix matches the expected resource type. Cluster and tenant helpers
 * pass the full id list to ResourceFilterHelper for filtering. The entity helpers load every row,
 * fetch one ResourceArrayList and test each entity id against it. Public readable* methods fix the
 * action to READ and map survivors to identity objects, while allUserReadableClusterNames runs the
 * cluster check once per enabled, visible user.
 */
package com.veldevel.ocp.service.ob;

import com.veldevel.ocp.binlog.model.BinlogClusterIdentity;
import com.veldevel.ocp.compute.host.model.HostIdentity;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;
import com.veldevel.ocp.core.model.obproxy.ObproxyClusterIdentity;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.authorization.ExpressionEvaluator;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.logservice.model.LogServiceClusterIdentity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ObTenantIdentity;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObAuthorizedFacadeImpl implements ObAuthorizedFacade {

    private static final ExpressionEvaluator evaluator = ExpressionEvaluator.getInstance();

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private BinlogClusterRepository binlogClusterRepository;
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Override
    public List<Long> readableClusterIds() {
        return getAuthorizedClusterIds("CLUSTER:READ");
    }

    @Override
    public List<String> readableClusterNames() {
        List<Long> readableClusterIds = readableClusterIds();
        // Names come from clusterNamesByIds for the readable ids only, so their order and any
        // duplicates follow that call.
        return clusterDaoManager.clusterNamesByIds(readableClusterIds);
    }

    @Override
    public List<ObClusterIdentity> readableClusters() {
        List<Long> readableClusterIds = readableClusterIds();
        // The contains test scans the id list once per overview, so cost grows with cluster count
        // times readable count. The permission check uses the metadb id from getId, while the
        // identity carries the name and obClusterId.
        return clusterDaoManager.allClusterOverviews().stream().filter(
                c -> readableClusterIds.contains(c.getId())).map(
                o -> new ObClusterIdentity(o.getName(), o.getObClusterId())).collect(Collectors.toList());
    }

    @Override
    public Map<String, List<String>> allUserReadableClusterNames() {
        List<ObClusterOverview> clusterOverviews = clusterDaoManager.allClusterOverviews();
        List<Long> allClusterIds = clusterOverviews.stream().map(ObClusterOverview::getId).collect(Collectors.toList());
        // This toMap has no merge function and throws IllegalStateException if two overviews share
        // an id; readableTenants supplies one that keeps the first.
        Map<Long, String> clusterId2NameMap = clusterOverviews.stream().collect(
                Collectors.toMap(ObClusterOverview::getId, ObClusterOverview::getName));
        // Only enabled, non-hidden users are considered, and each entity is wrapped as an
        // AuthenticatedUser so the helper can evaluate that user's permissions rather than a
        // single shared set.
        List<AuthenticatedUser> allUsers = userRepository.findAll().stream()
                .filter(user -> user.isEnabled() && !user.isHidden())
                .map(AuthenticatedUser::new).collect(Collectors.toList());
        // The outer toMap is keyed by username and throws IllegalStateException on a duplicate.
        // Ids the helper returns that have no entry in clusterId2NameMap become null and are
        // dropped. distinct collapses clusters that share a name, e.g. ids 1 and 2 both named "c1"
        // yield ["c1"].
        return allUsers.stream().collect(Collectors.toMap(
                AuthenticatedUser::getUsername, user -> resourceFilterHelper.getUserAccessibleResources(user,
                        allClusterIds, id -> id, "CLUSTER:READ")
                        .stream().map(clusterId2NameMap::get)
                        .filter(Objects::nonNull).distinct().collect(Collectors.toList())));
    }

    @Override
    public List<Long> readableTenantIds() {
        return getAuthorizedTenantIds("TENANT:READ");
    }

    @Override
    public List<String> readableTenantNames() {
        return readableTenants().stream().map(ObTenantIdentity::getTenantName).collect(Collectors.toList());
    }

    @Override
    public List<ObTenantIdentity> readableTenants() {
        List<Long> readableTenantIds = readableTenantIds();
        // The whole readable id list is logged at info level on every call, so large tenant counts
        // produce long log lines.
        log.info("readable tenant ids:{}", readableTenantIds);
        // Keyed by metadb cluster id; the merge function keeps the first overview when ids repeat
        // instead of throwing.
        Map<Long, ObClusterOverview> clusterOverviewMap = clusterDaoManager.allClusterOverviews().stream()
                .collect(Collectors.toMap(ObClusterOverview::getId, c -> c, (c1, c2) -> c1));
        // The tenant overview list is loaded again here after getAuthorizedTenantIds loaded it, so
        // each call reads it twice. A tenant survives only if its id is readable and its cluster
        // id is among the overviews. A readable tenant whose cluster is absent is dropped without
        // notice.
        return tenantDaoManager.listAllTenantOverview().stream()
                .filter(e -> readableTenantIds.contains(e.getId()))
                .filter(e -> clusterOverviewMap.containsKey(e.getClusterId()))
                .map(e -> ObTenantIdentity.builder()
                        .obClusterName(clusterOverviewMap.get(e.getClusterId()).getName())
                        .obClusterId(clusterOverviewMap.get(e.getClusterId()).getObClusterId())
                        .tenantName(e.getName()).build())
                .collect(Collectors.toList());
    }

    @Override
    public List<HostIdentity> readableHosts() {
        return getAuthorizedHosts("HOST:READ");
    }

    /**
     * Any HOST action can be passed, e.g. "HOST:READ"; an action with another prefix such as
     * "CLUSTER:READ" fails validateAction. Each matching host is reduced to its inner IP address.
     */
    public List<HostIdentity> getAuthorizedHosts(String action) {
        validateAction(ResourceType.HOST, action);
        List<HostEntity> allHostEntities = hostRepository.findAll();
        // The accessible list is fetched once and then probed with each host id, rather than
        // queried per host.
        ResourceArrayList accessibleHosts = resourceFilterHelper.getAccessibleResources(action);
        return allHostEntities.stream().filter(hostEntity -> accessibleHosts.containsResource(hostEntity.getId()))
                .map(o -> new HostIdentity(o.getInnerIpAddress())).collect(Collectors.toList());
    }

    @Override
    public List<ObproxyClusterIdentity> readableObproxyClusters() {
        return getAuthorizedObproxyClusters("OBPROXY:READ");
    }

    @Override
    public List<Long> readableObproxyClusterIds() {
        // Ids are derived from the full identity list, so this still loads every proxy cluster
        // entity and builds identities before projecting.
        return readableObproxyClusters().stream().map(ObproxyClusterIdentity::getId).collect(Collectors.toList());
    }

    @Override
    public List<String> readableObproxyClusterNames() {
        return readableObproxyClusters().stream().map(ObproxyClusterIdentity::getName).collect(Collectors.toList());
    }

    @Override
    public List<BinlogClusterIdentity> readableBinlogClusters() {
        return getAuthorizedBinlogClusters("BINLOG:READ");
    }

    @Override
    public List<LogServiceClusterIdentity> readableLogServiceClusters() {
        return getAuthorizedLogServiceClusters("LOG_SERVICE:READ");
    }

    /**
     * validateAction ensures the prefix is CLUSTER. The id extractor id -> id lets the helper
     * filter the raw Long list directly and return the accessible subset.
     */
    private List<Long> getAuthorizedClusterIds(String action) {
        validateAction(ResourceType.CLUSTER, action);
        List<Long> allClusterIds = clusterDaoManager.allClusterIds();
        return resourceFilterHelper.getAccessibleResources(action, allClusterIds, id -> id);
    }

    private List<Long> getAuthorizedTenantIds(String action) {
        validateAction(ResourceType.TENANT, action);
        // Tenant ids come from the full overview list rather than a dedicated id query, so every
        // overview row is loaded just to collect ids.
        List<Long> allTenantIds = tenantDaoManager.listAllTenantOverview().stream().map(ObTenantOverview::getId)
                .collect(Collectors.toList());
        return resourceFilterHelper.getAccessibleResources(action, allTenantIds, id -> id);
    }

    private List<ObproxyClusterIdentity> getAuthorizedObproxyClusters(String action) {
        validateAction(ResourceType.OBPROXY, action);
        // Same pattern as hosts: one accessible-resource fetch, then a containsResource test per
        // entity id; the identity keeps id and name.
        List<ObproxyClusterEntity> obproxyClusterEntities = obproxyClusterRepository.findAll();
        ResourceArrayList accessibleObproxyClusters = resourceFilterHelper.getAccessibleResources(action);
        return obproxyClusterEntities.stream()
                .filter(e -> accessibleObproxyClusters
                        .containsResource(e.getId()))
                .map(e -> ObproxyClusterIdentity.builder().id(e.getId()).name(e.getName()).build())
                .collect(Collectors.toList());
    }

    private List<BinlogClusterIdentity> getAuthorizedBinlogClusters(String action) {
        validateAction(ResourceType.BINLOG, action);
        // Binlog clusters are matched by entity id against the BINLOG-scoped accessible list, and
        // the identity keeps only id and name.
        List<BinlogClusterEntity> binlogClusterEntities = binlogClusterRepository.findAll();
        ResourceArrayList accessibleBinlogResources = resourceFilterHelper.getAccessibleResources(action);
        return binlogClusterEntities.stream()
                .filter(e -> accessibleBinlogResources.containsResource(e.getId()))
                .map(e -> BinlogClusterIdentity.builder().id(e.getId()).name(e.getName()).build())
                .collect(Collectors.toList());
    }

    private List<LogServiceClusterIdentity> getAuthorizedLogServiceClusters(String action) {
        validateAction(ResourceType.LOG_SERVICE, action);
        // Log service clusters follow the same load-all-then-filter pattern under the LOG_SERVICE
        // prefix.
        List<LogServiceClusterEntity> logServiceClusterEntities = logServiceClusterRepository.findAll();
        ResourceArrayList accessibleLogServiceResources = resourceFilterHelper.getAccessibleResources(action);
        return logServiceClusterEntities.stream()
                .filter(e -> accessibleLogServiceResources.containsResource(e.getId()))
                .map(e -> LogServiceClusterIdentity.builder().id(e.getId()).name(e.getName()).build())
                .collect(Collectors.toList());
    }

    private void validateAction(ResourceType exceptResourceType, String action) {
        // Null checks run first because the following lines call methods on both action and
        // exceptResourceType.
        ExceptionUtils.illegalArgs(exceptResourceType != null && action != null, "params is null");
        ExceptionUtils.illegalArgs(action.contains(":"), "action is not valid");
        // Worked cases: "TENANT:READ" splits to ["TENANT", "READ"] and passes for TENANT if
        // getValue returns "TENANT". "CLUSTER:READ:X" gives three parts and is rejected. "TENANT:"
        // gives one part, since split drops trailing empty strings, and is rejected.
        String[] split = action.split(":");
        // The prefix comparison uses equals, so it is case-sensitive; "tenant:READ" does not match
        // a type whose value is "TENANT".
        ExceptionUtils.illegalArgs(split.length == 2 && exceptResourceType.getValue().equals(split[0]),
                "action is not valid");
    }
}
