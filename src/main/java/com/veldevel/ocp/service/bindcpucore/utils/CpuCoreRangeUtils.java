/*
 * Decides whether a core binding config has changed by parsing the old and new range strings into
 * CpuCoreRange values and comparing them.
 */
package com.veldevel.ocp.service.bindcpucore.utils;

import com.veldevel.ocp.service.bindcpucore.model.CpuCoreRange;

public class CpuCoreRangeUtils {

    public static boolean checkCpuBindCoreConfig(String originCpuRange, String newCpuRange) {
        CpuCoreRange originCpuCoreRange = CpuCoreRange.fromString(originCpuRange);
        CpuCoreRange newCpuCoreRanges = CpuCoreRange.fromString(newCpuRange);
        // Returns true when the parsed ranges differ, so two strings that parse to equal ranges
        // count as unchanged.
        return !originCpuCoreRange.equals(newCpuCoreRanges);
    }

}
