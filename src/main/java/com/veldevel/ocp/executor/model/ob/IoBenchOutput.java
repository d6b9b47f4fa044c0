package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of a disk bench: one stair per mode and block size.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IoBenchOutput {

    private List<IoBenchStair> ioBenchStairs;
}
