/*
 * Maps an Instant to a long partition value and decodes such a value back to an Instant.
 */
package com.veldevel.ocp.service.partition.codec;

import java.time.Instant;

public interface TimePartitionValueCodec {

    long encode(Instant instant);

    Instant decode(long value);
}
