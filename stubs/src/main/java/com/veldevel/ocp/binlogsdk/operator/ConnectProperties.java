// Stand-in for the binlog service client's connection settings (the client is not served by any registry).
package com.veldevel.ocp.binlogsdk.operator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private String address;

    private Integer port;

    private String username;

    @ToString.Exclude
    private String password;
}
