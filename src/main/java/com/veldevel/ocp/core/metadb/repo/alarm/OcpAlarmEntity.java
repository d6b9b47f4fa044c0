/*
 * Maps a row of ocp_alarm. The enum fields are stored by constant name, so renaming a constant
 * leaves existing rows unreadable. Labels are kept as raw JSON text and are not parsed here.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;

/**
 * An alarm raised by this server; its labels are kept as JSON.
 */
@Data
@Entity
@Table(name = "ocp_alarm")
public class OcpAlarmEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "alarm_type", nullable = false)
    private String alarmType;

    /**
     * Stored as the constant's name rather than its ordinal, so reordering the enum is harmless
     * but renaming a constant is not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private OcpAlarmStatus status;

    /**
     * Nullable, unlike status.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "app_type")
    private OcpAppType appType;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope")
    private OcpAlarmScope scope;

    @Column(name = "labels", columnDefinition = "text")
    private String labels;

    /**
     * Hibernate fills this in at insert, so any value set beforehand is replaced.
     */
    @CreationTimestamp
    @Column(name = "create_time")
    private OffsetDateTime createTime;
}
