/*
 * Loads metadb rows through the JPA EntityManager, either by primary key with find or by owner and
 * name with a JPQL query taking the first match. Every public finder goes through findOne, which
 * returns null without querying when any key is null. Otherwise it keys one shared Guava cache by
 * the entity class plus the key values, so lookups of different types never collide. Entries
 * expire a minute after being written, at most 10000 are kept, and invalidateAll clears them all.
 * A cached hit returns the same entity instance as the first load.
 */
package com.veldevel.ocp.core.cache.helper;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceOverview;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.springframework.stereotype.Component;

/**
 * Lookups of metadb rows by id (or by owner and name), cached in memory for a minute so that
 * repeated lookups, such as tagging many tasks of one cluster, do not each hit the database.
 * Each returns null when the row does not exist or the id is null; a miss is cached too.
 */
@Component
public class CachedQueryHelper {

    /**
     * A row changed in the metadb can be served from the cache unchanged for up to this long after
     * it was loaded.
     */
    private static final Duration EXPIRE_AFTER_WRITE = Duration.ofMinutes(1);
    /**
     * Beyond this many entries Guava evicts some, bounding memory no matter how many distinct ids
     * are looked up.
     */
    private static final long MAXIMUM_SIZE = 10000;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Values are wrapped in Optional because Guava caches do not store nulls; an empty Optional
     * records a missing row. Keys are Lists, compared by their elements, so equal class and key
     * values hit the same entry.
     */
    private final Cache<List<Object>, Optional<Object>> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(EXPIRE_AFTER_WRITE)
            .maximumSize(MAXIMUM_SIZE)
            .build();

    public ObClusterOverviewEntity findObCluster(Long clusterId) {
        return findById(ObClusterOverviewEntity.class, clusterId);
    }

    public ObZoneOverview findObZone(Long clusterId, String zoneName) {
        // The result list is read and its first element taken, so several matches yield one of
        // them and no match yields null, which is cached as empty.
        return findOne(ObZoneOverview.class, () -> entityManager
                .createQuery("SELECT z FROM ObZoneOverview z WHERE z.clusterId = :clusterId AND z.name = :name",
                        ObZoneOverview.class)
                .setParameter("clusterId", clusterId)
                .setParameter("name", zoneName)
                .getResultList().stream().findFirst().orElse(null), clusterId, zoneName);
    }

    public ObServerOverview findObServer(Long serverId) {
        return findById(ObServerOverview.class, serverId);
    }

    public ObTenantOverview findObTenant(Long tenantId) {
        return findById(ObTenantOverview.class, tenantId);
    }

    public HostOverviewEntity findHost(Long hostId) {
        return findById(HostOverviewEntity.class, hostId);
    }

    public ObproxyClusterEntity findObproxyCluster(Long obproxyClusterId) {
        return findById(ObproxyClusterEntity.class, obproxyClusterId);
    }

    public ObproxyServerEntity findObproxyServer(Long obproxyServerId) {
        return findById(ObproxyServerEntity.class, obproxyServerId);
    }

    public ArbitrationServiceOverview findArbitrationService(Long arbitrationServiceId) {
        return findById(ArbitrationServiceOverview.class, arbitrationServiceId);
    }

    public ArbitrationServiceGroupEntity findArbitrationServiceGroup(Long groupId) {
        return findById(ArbitrationServiceGroupEntity.class, groupId);
    }

    public LogServiceClusterEntity findLogServiceCluster(Long logServiceClusterId) {
        return findById(LogServiceClusterEntity.class, logServiceClusterId);
    }

    public LogServiceServerEntity findLogServiceServer(Long logServiceServerId) {
        return findById(LogServiceServerEntity.class, logServiceServerId);
    }

    public BinlogClusterEntity findBinlogCluster(Long binlogClusterId) {
        return findById(BinlogClusterEntity.class, binlogClusterId);
    }

    public BinlogServerEntity findBinlogServer(Long binlogServerId) {
        return findById(BinlogServerEntity.class, binlogServerId);
    }

    public ObTenantBinlogServiceEntity findTenantBinlogService(Long tenantBinlogServiceId) {
        return findById(ObTenantBinlogServiceEntity.class, tenantBinlogServiceId);
    }

    public BinlogInstanceOverviewEntity findBinlogInstance(Long binlogClusterId, String instanceName) {
        // Same pattern as the zone lookup: first match or null, keyed by cluster id and instance
        // name.
        return findOne(BinlogInstanceOverviewEntity.class, () -> entityManager
                .createQuery("SELECT i FROM BinlogInstanceOverviewEntity i"
                        + " WHERE i.binlogClusterId = :binlogClusterId AND i.instanceName = :instanceName",
                        BinlogInstanceOverviewEntity.class)
                .setParameter("binlogClusterId", binlogClusterId)
                .setParameter("instanceName", instanceName)
                .getResultList().stream().findFirst().orElse(null), binlogClusterId, instanceName);
    }

    /**
     * The id is the only key, so a null id returns null in findOne before entityManager.find is
     * called.
     */
    private <T> T findById(Class<T> type, Long id) {
        return findOne(type, () -> entityManager.find(type, id), id);
    }

    private <T> T findOne(Class<T> type, Supplier<T> loader, Object... keys) {
        // A null key short-circuits before the cache is touched, which also keeps List.of below
        // from throwing on a null element.
        for (Object key : keys) {
            if (key == null) {
                return null;
            }
        }
        // Example: findObZone(3L, "z1") gives the key [ObZoneOverview.class, [3, "z1"]], while
        // findObServer(3L) gives [ObServerOverview.class, [3]], a different entry.
        List<Object> cacheKey = List.of(type, List.of(keys));
        // The loader runs only on a miss; its null result becomes an empty Optional, so a missing
        // row is not queried again until the entry expires or is evicted.
        Optional<Object> value = cache.asMap().computeIfAbsent(cacheKey, k -> Optional.ofNullable(loader.get()));
        // type.cast checks the cached value against the requested class; an empty Optional gives
        // null.
        return type.cast(value.orElse(null));
    }

    /**
     * Drops every cached lookup, so the next ones read the metadb.
     */
    public void invalidateAll() {
        // Clears entries of every entity type at once; there is no per-key invalidation.
        cache.invalidateAll();
    }
}
