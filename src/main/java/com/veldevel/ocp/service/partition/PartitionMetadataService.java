package com.veldevel.ocp.service.partition;

import com.veldevel.ocp.service.partition.model.DatabaseScope;
import com.veldevel.ocp.service.partition.model.PartitionMetadata;
import com.veldevel.ocp.service.partition.model.TablePartitionInfo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the RANGE partitions of a table and the clock of the database that holds it.
 */
@Service
public class PartitionMetadataService {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Partitions in their order, each with its upper bound; a MAXVALUE partition has no finite
     * bound and is left out. A table without RANGE partitions gives an empty list.
     */
    public TablePartitionInfo loadTablePartitionInfo(DatabaseScope scope, String tableName) {
        JdbcTemplate jdbcTemplate = scope == DatabaseScope.Monitordb ? monitorJdbcTemplate : metaJdbcTemplate;
        BigDecimal epochSeconds = jdbcTemplate.queryForObject("SELECT UNIX_TIMESTAMP(NOW(6))", BigDecimal.class);
        Instant databaseNow = Instant.ofEpochSecond(0, epochSeconds.movePointRight(9).longValueExact());
        List<PartitionMetadata> partitions = jdbcTemplate.query(
                "SELECT PARTITION_NAME, PARTITION_DESCRIPTION FROM information_schema.PARTITIONS "
                        + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND PARTITION_METHOD = 'RANGE' "
                        + "AND PARTITION_DESCRIPTION <> 'MAXVALUE' ORDER BY PARTITION_ORDINAL_POSITION",
                (rs, i) -> PartitionMetadata.builder().name(rs.getString(1)).maxValue(rs.getString(2)).build(),
                tableName);
        return TablePartitionInfo.builder().databaseNow(databaseNow).partitions(partitions).build();
    }
}
