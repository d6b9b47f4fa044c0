package com.veldevel.ocp.core.metadb.repo.arbitration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A startup parameter of the arbitration service process; a non-null recommended value is passed
 * at start unless the caller gives the parameter itself.
 */
@Data
@Entity
@Table(name = "arbitration_parameter")
public class ArbitrationParameterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "name", nullable = false, unique = true)
    private String name;
    @Column(name = "recommend_value")
    private String recommendValue;
}
