package com.veldevel.ocp.common.util.hash;

import lombok.Value;

/**
 * A package checksum together with the name of the algorithm that produced it (e.g. "sha256").
 */
@Value
public class ResolvedChecksum {
    String checksum;
    String algorithm;
}
