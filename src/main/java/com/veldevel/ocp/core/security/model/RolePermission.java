package com.veldevel.ocp.core.security.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A permission a role holds: the key of an action group, for example "SOP_TASK_MANAGE".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RolePermission implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionGroupKey;
}
