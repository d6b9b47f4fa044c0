/*
 * Derives data-disk usage, quota and usage percentage for one zone or for a whole tenant from
 * per-zone inputs. Quota is quotaPerUnitByte times unitCount. When a zone's or tenant's quota
 * can't be determined, the result carries its used bytes with a null quota and a null percent.
 * Arithmetic uses exact long operations, so an overflowing quota or sum throws ArithmeticException
 * rather than wrapping.
 */
package com.veldevel.ocp.service.job;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public final class TenantDataDiskQuotaMetricCalculator {

    private TenantDataDiskQuotaMetricCalculator() {
    }

    public static final class ZoneInput {
        public final Long quotaPerUnitByte;
        public final long unitCount;
        public final long usedByte;

        public ZoneInput(Long quotaPerUnitByte, long unitCount, long usedByte) {
            this.quotaPerUnitByte = quotaPerUnitByte;
            this.unitCount = unitCount;
            this.usedByte = usedByte;
        }
    }

    public static final class ZoneMetric {
        public final long usedByte;
        public final Long quotaByte;
        public final Double usagePercent;

        public ZoneMetric(long usedByte, Long quotaByte, Double usagePercent) {
            this.usedByte = usedByte;
            this.quotaByte = quotaByte;
            this.usagePercent = usagePercent;
        }
    }

    public static final class TenantMetric {
        public final long usedByte;
        public final Long quotaByte;
        public final Double usagePercent;

        public TenantMetric(long usedByte, Long quotaByte, Double usagePercent) {
            this.usedByte = usedByte;
            this.quotaByte = quotaByte;
            this.usagePercent = usagePercent;
        }
    }

    /**
     * A null quota or a unit count of zero or less gives a metric with used bytes only. Example:
     * 100 bytes per unit, 3 units and 150 used give quota 300 and 50.0 percent.
     */
    public static ZoneMetric zone(ZoneInput input) {
        if (input.quotaPerUnitByte == null || input.unitCount <= 0) {
            return new ZoneMetric(input.usedByte, null, null);
        }

        long quotaByte = Math.multiplyExact(input.quotaPerUnitByte, input.unitCount);
        return new ZoneMetric(input.usedByte, quotaByte, usagePercent(input.usedByte, quotaByte));
    }

    /**
     * Used bytes are summed over every zone. A single zone with a null quotaPerUnitByte makes the
     * tenant quota unknown, while a zone with a quota but zero or negative units adds nothing and
     * does not. Example: zones (100, 2, 50) and (100, 0, 30) give used 80, quota 200 and 40.0
     * percent.
     */
    public static TenantMetric tenant(List<ZoneInput> currentZones) {
        if (CollectionUtils.isEmpty(currentZones)) {
            return new TenantMetric(0, null, null);
        }

        long usedByte = 0;
        long quotaByte = 0;
        boolean complete = true;
        for (ZoneInput zone : currentZones) {
            usedByte = Math.addExact(usedByte, zone.usedByte);

            if (zone.quotaPerUnitByte == null) {
                complete = false;
                continue;
            }

            if (zone.unitCount > 0) {
                quotaByte = Math.addExact(quotaByte,
                        Math.multiplyExact(zone.quotaPerUnitByte, zone.unitCount));
            }
        }

        if (!complete || quotaByte <= 0) {
            return new TenantMetric(usedByte, null, null);
        }

        return new TenantMetric(usedByte, quotaByte, usagePercent(usedByte, quotaByte));
    }

    /**
     * The 100.0D factor turns the product into a double, so multiplying usedByte by 100 cannot
     * overflow a long.
     */
    private static double usagePercent(long usedByte, long quotaByte) {
        return 100.0D * usedByte / quotaByte;
    }

}
