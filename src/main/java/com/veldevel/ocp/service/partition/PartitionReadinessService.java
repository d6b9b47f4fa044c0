/*
 * Decides which partitioned tables already have partitions reaching far enough ahead: a table is
 * ready when its highest range bound, decoded to an instant, lies after database time plus a
 * required coverage window. Only policies with the initial check enabled are tracked. checkAll
 * rechecks just the tables not yet passed and records each success in a concurrent set that
 * isReady reads. A passed table is never removed or rechecked.
 */
package com.veldevel.ocp.service.partition;

import com.veldevel.ocp.service.partition.model.DatabaseScope;
import com.veldevel.ocp.service.partition.model.PartitionMetadata;
import com.veldevel.ocp.service.partition.model.PartitionTableKey;
import com.veldevel.ocp.service.partition.model.TablePartitionInfo;
import com.veldevel.ocp.service.partition.policy.PartitionRolloverPolicy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PartitionReadinessService {

    private final PartitionMetadataService metadataService;
    /**
     * Built from minutes, default 120.
     */
    private final Duration requiredCoverage;
    private final Map<PartitionTableKey, PartitionRolloverPolicy> protectedPolicies;
    /**
     * A thread-safe set, so isReady can read it while checkAll adds to it.
     */
    private final Set<PartitionTableKey> passedTables = ConcurrentHashMap.newKeySet();

    @Autowired
    public PartitionReadinessService(PartitionMetadataService metadataService,
        List<PartitionRolloverPolicy> policies,
        @Value("${ocp.partition.required-coverage.minutes:120}") long requiredCoverageMinutes) {
        this.metadataService = metadataService;
        this.requiredCoverage = Duration.ofMinutes(requiredCoverageMinutes);
        // toMap throws on duplicate keys, so two enabled policies for the same scope and table
        // fail construction.
        this.protectedPolicies = policies.stream()
            .filter(PartitionRolloverPolicy::isInitialCheckEnabled)
            .collect(Collectors.toMap(this::keyOf, Function.identity()));
    }

    public boolean isReady(DatabaseScope scope, String tableName) {
        return passedTables.contains(new PartitionTableKey(scope, tableName));
    }

    /**
     * Returns true only when every tracked table has passed in this or an earlier round; with no
     * tracked tables it returns true.
     */
    public boolean checkAll() {
        boolean allPassed = true;
        for (Map.Entry<PartitionTableKey, PartitionRolloverPolicy> entry : protectedPolicies.entrySet()) {
            PartitionTableKey key = entry.getKey();
            if (passedTables.contains(key)) {
                continue;
            }
            boolean ready = checkTable(key, entry.getValue());
            if (ready) {
                passedTables.add(key);
                log.info("Partition readiness check passed for table {}.{}", key.getScope(), key.getTableName());
            } else {
                allPassed = false;
                log.warn("Partition readiness check failed for table {}.{}", key.getScope(), key.getTableName());
            }
        }
        return allPassed;
    }

    private boolean checkTable(PartitionTableKey tableKey, PartitionRolloverPolicy policy) {
        try {
            TablePartitionInfo metadata =
                metadataService.loadTablePartitionInfo(tableKey.getScope(), tableKey.getTableName());
            // Each partition's max value is parsed as a long; a non-numeric value or an empty
            // partition list throws, which the catch below turns into not ready.
            long maxFiniteHighValue = metadata.getPartitions().stream()
                .map(PartitionMetadata::getMaxValue)
                .mapToLong(Long::parseLong)
                .max()
                .orElseThrow(() -> new IllegalArgumentException("No RANGE partition found"));
            // The policy's codec maps the numeric bound to a point in time.
            Instant upperBound = policy.getPartitionValueCodec().decode(maxFiniteHighValue);
            Instant requiredTime = metadata.getDatabaseNow().plus(requiredCoverage);
            // Strictly after: with database now 10:00 and 120 minutes coverage, the required time
            // is 12:00, so a bound of 12:00 fails and 12:01 passes.
            return upperBound.isAfter(requiredTime);
        } catch (Exception e) {
            log.warn("Failed to check partition readiness for table {}.{}: {}", tableKey.getScope(),
                tableKey.getTableName(), e.getMessage());
            return false;
        }
    }

    private PartitionTableKey keyOf(PartitionRolloverPolicy policy) {
        return new PartitionTableKey(policy.getScope(), policy.getTableName());
    }

}
