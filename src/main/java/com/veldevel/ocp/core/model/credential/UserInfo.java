package com.veldevel.ocp.core.model.credential;

import lombok.Data;
import lombok.ToString;

/**
 * One user of the metric-only config. The password is not masked in JSON: the config is sent to
 * the agents as JSON (encrypted as a whole).
 */
@Data
public class UserInfo {

    private String username;

    @ToString.Exclude
    private String password;
}
