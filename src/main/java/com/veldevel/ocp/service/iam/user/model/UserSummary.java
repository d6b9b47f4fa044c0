/*
 * Holds a user's id and username and can be serialized, for places that need only these two
 * fields.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserSummary implements Serializable {

    /**
     * Fixed so that serialized forms stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;

    public UserSummary(UserEntity entity) {
        this.id = entity.getId();
        this.username = entity.getUsername();
    }
}
