package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxySysUserPasswordStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The password of a proxy cluster's system user (such as proxyro). A change adds a row with the
 * next version; the highest version is the current one.
 */
@Data
@Entity
@Table(name = "obproxy_sys_user")
public class ObproxySysUserEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "obproxy_cluster_id", nullable = false)
    private Long obproxyClusterId;
    @Column(name = "username", nullable = false)
    private String username;
    @Column(name = "password")
    private String password;
    @Column(name = "version", nullable = false)
    private Integer version;
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ObproxySysUserPasswordStatus status;
}
