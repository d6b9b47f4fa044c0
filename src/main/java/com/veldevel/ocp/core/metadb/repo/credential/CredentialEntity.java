package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A stored credential. The secret is kept as the "key=value|" fields its searches look at (never a
 * password), followed by the whole secret encrypted (see SecretConvertor). The accesses are the
 * targets (hosts, clusters, tenants) it is bound to; they are saved and removed with it.
 */
@Getter
@Setter
@Entity
@Table(name = "credential")
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "description", length = 256)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "access_target", length = 32, nullable = false)
    private AccessTargetType accessTarget;

    @Column(name = "secret", columnDefinition = "TEXT")
    private String secret;

    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "credential_id", nullable = false)
    private List<CredentialAccessEntity> accesses = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    /**
     * The secret without its encrypted part: the searchable fields only, fit for logs.
     */
    public String safeGetSecret() {
        if (secret == null || secret.lastIndexOf('|') < 0) {
            return secret;
        }
        return secret.substring(0, secret.lastIndexOf('|'));
    }
}
