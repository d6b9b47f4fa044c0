/*
 * Wraps the proxy cluster and server repositories behind one Spring repository bean, so services
 * read and write this metadata through a single entry point. Lookups come in two kinds. The
 * nullSafe getters throw UnexpectedException with a not-found error code when the id is absent,
 * while the find methods return null, an Optional or a list. The two status updates are
 * transactional and flush at once; the other writes delegate straight to repository update
 * methods.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class ObproxyDaoManager {

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Same as nullSafeGetCluster: throws instead of returning null for an unknown id.
     */
    public ObproxyClusterEntity getObproxyCluster(Long clusterId) {
        return nullSafeGetCluster(clusterId);
    }

    /**
     * Both the name and the id must match; no match gives an empty list.
     */
    public List<ObproxyClusterEntity> findObproxyCluster(String observerClusterName, Long observerClusterId) {
        return this.obproxyClusterRepository
                .findByObClusterNameAndObClusterId(observerClusterName, observerClusterId);
    }

    /**
     * Returns null rather than throwing when no cluster has the name.
     */
    public ObproxyClusterEntity findObproxyCluster(String clusterName) {
        return this.obproxyClusterRepository.findByName(clusterName).orElse(null);
    }

    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        // The exception supplier runs only when the id is missing, and it carries the id as the
        // message argument.
        return obproxyClusterRepository.findById(clusterId).orElseThrow(
            () -> ExceptionUtils.newException(UnexpectedException.class, ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND,
                clusterId));
    }

    public Optional<ObproxyClusterEntity> findCluster(Long clusterId) {
        return obproxyClusterRepository.findById(clusterId);
    }

    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return obproxyServerRepository.findById(serverId).orElseThrow(
            () -> ExceptionUtils.newException(UnexpectedException.class, ErrorCodes.OBPROXY_SERVER_NOT_FOUND,
                serverId));
    }

    /**
     * saveAndFlush writes the change to the database immediately rather than at commit.
     */
    public void saveCluster(ObproxyClusterEntity clusterEntity) {
        obproxyClusterRepository.saveAndFlush(clusterEntity);
    }

    public List<ObproxyClusterEntity> listAllObProxyClusters() {
        return obproxyClusterRepository.findAll();
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back as well as unchecked ones. The
     * annotation takes effect only through the Spring proxy, so calls from inside this class
     * bypass it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyClusterLockStatus(Long id, ObproxyClusterLockStatus status) {
        // Throws when the cluster is missing, so nothing is saved for an unknown id.
        ObproxyClusterEntity obproxyClusterEntity = nullSafeGetCluster(id);
        obproxyClusterEntity.setStatus(status);
        obproxyClusterRepository.saveAndFlush(obproxyClusterEntity);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyServerStatus(Collection<ObproxyServerEntity> servers,
            ObproxyServerStatus targetStatus) {
        // The given entities are changed in place before saving, so callers see the new status
        // even if the transaction later rolls back.
        servers.forEach(entity -> entity.setStatus(targetStatus));
        obproxyServerRepository.saveAllAndFlush(servers);
    }

    public List<ObproxyClusterEntity> listByCertificateGroupId(Long certificateGroupId) {
        // Wraps a single id so that one query method serves both single and batch lookups.
        return listByCertificateGroupIdIn(Collections.singleton(certificateGroupId));
    }

    public List<ObproxyClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds) {
        return obproxyClusterRepository.findAllByCertificateGroupIdIn(certificateGroupIds);
    }

    public void updateClusterCertificateGroup(Long obproxyClusterId, Long certificateGroupId) {
        // Delegates to a repository update by id; unlike the status updates, no existence check is
        // done here.
        obproxyClusterRepository.updateClusterCertificateGroup(obproxyClusterId, certificateGroupId);
    }

    public void updateClusterPackageOs(Long obproxyClusterId, String packageOperatingSystem) {
        obproxyClusterRepository.updateClusterPackageOs(obproxyClusterId, packageOperatingSystem);
    }

}
