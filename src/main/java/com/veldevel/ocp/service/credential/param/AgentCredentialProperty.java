/*
 * Carries the username, password, host id and auth type of an agent login, with Lombok accessors,
 * builder and constructors.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AgentCredentialProperty {

    private String username;

    /**
     * Kept out of the generated toString so the password is not printed.
     */
    @ToString.Exclude
    private String password;

    private Long hostId;

    private String authType;

}
