package com.veldevel.ocp.executor.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Timeouts of the HTTP calls to agents and other remote services, in milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Configuration {

    @Builder.Default
    private int httpConnectTimeout = 10_000;

    @Builder.Default
    private int httpReadTimeout = 60_000;
}
