/*
 * Address and port, with a Lombok builder, accessors and both constructors. The port is boxed, so
 * it can be null.
 */
package com.veldevel.ocp.obsdk.connector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server's SQL address.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerAddr {

    private String address;
    private Integer port;
}
