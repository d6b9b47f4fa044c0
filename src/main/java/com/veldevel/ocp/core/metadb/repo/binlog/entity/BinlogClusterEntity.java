/*
 * Maps a row of binlog_cluster: a generated id and a name the database keeps unique, which
 * BinlogClusterRepository.findByName looks clusters up by.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A binlog service cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "binlog_cluster")
public class BinlogClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false, unique = true)
    private String name;
}
