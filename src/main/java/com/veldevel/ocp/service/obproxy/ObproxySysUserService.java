/*
 * Stores and reads ObProxy cluster system users, such as proxyro, through
 * ObproxySysUserRepository, and formats ObProxy version strings. Creation and password update both
 * go through createObProxySysUserInner, which saves a newly built entity with status NORMAL.
 * Creation starts at version 0. An update first loads the current row and writes the new password
 * with that row's version plus one. Both run in a transaction that rolls back on any exception.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxySysUserPasswordStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxySysUserRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ObproxySysUserService {

    @Autowired
    private ObproxySysUserRepository obproxySysUserRepository;

    @Transactional(rollbackFor = Exception.class)
    public void createObproxySysUser(Long obproxyClusterId, String username, String password) {
        createObProxySysUserInner(obproxyClusterId, username, password, 0);
    }

    /**
     * Rejects a null or non-positive cluster id and an empty username. When no row matches, it
     * throws NotFoundException carrying the id and username.
     */
    public ObproxySysUserEntity findObproxySysUser(Long obproxyClusterId, String username) {
        ExceptionUtils.require(obproxyClusterId != null && obproxyClusterId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "obproxyClusterId");
        ExceptionUtils.require(StringUtils.isNotEmpty(username), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "username");
        return obproxySysUserRepository.findByObProxyClusterIdAndUsername(obproxyClusterId, username)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObproxySysUserEntity.class,
                        Arrays.asList(obproxyClusterId, username)));
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateProxyroPassword(Long obproxyClusterId, String username, String newPassword) {
        log.info("Begin to update {} password in meta, obproxy cluster:{}", username, obproxyClusterId);
        // Looking the user up first makes an update of an unknown user fail with
        // NotFoundException. It also supplies the version to increment, so version 2 becomes 3.
        ObproxySysUserEntity obproxySysUser = findObproxySysUser(obproxyClusterId, username);
        createObProxySysUserInner(obproxyClusterId, username, newPassword, obproxySysUser.getVersion() + 1);
        log.info("Success to update {} password in meta, obproxy cluster:{}", username, obproxyClusterId);
    }

    /**
     * Builds a fresh entity rather than changing a loaded one. It flushes at once so persistence
     * errors surface inside the caller's transaction.
     */
    private void createObProxySysUserInner(Long obproxyClusterId, String username, String password, Integer version) {
        ObproxySysUserEntity sysUser = new ObproxySysUserEntity();
        sysUser.setVersion(version);
        sysUser.setPassword(password);
        sysUser.setObproxyClusterId(obproxyClusterId);
        sysUser.setStatus(ObproxySysUserPasswordStatus.NORMAL);
        sysUser.setUsername(username);
        obproxySysUserRepository.saveAndFlush(sysUser);
    }

    public static String fmtObproxyVersion(String version) {
        // For example, 4.0.0-5b2629d5 or 4.0.0.0
        // 4.0.0.0 -> 4.0.0
        String versionWithoutBuild = version.split("-")[0];
        // split to version nums
        // example 4.2 / 4.2.3 / 4.2.3.0
        String[] versionNum = versionWithoutBuild.split("\\.");
        // Versions with three or fewer parts are returned unchanged, so 4.2 stays 4.2. Longer ones
        // keep their first three parts joined with dots.
        if (versionNum.length <= 3) {
            return versionWithoutBuild;
        }
        String[] versionNums = Arrays.copyOf(versionNum, 3);
        return StringUtils.join(versionNums, ".");
    }


}
