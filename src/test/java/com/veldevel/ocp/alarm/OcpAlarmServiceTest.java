/*
 * Creates a cluster-scoped alarm through OcpAlarmService, then reads its row back from the metadb
 * repository to check how status and labels were stored.
 */
package com.veldevel.ocp.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OcpAlarmServiceTest {

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    private OcpAlarmRepository ocpAlarmRepository;

    @Test
    void anAlarmIsStoredInTheMetadbAsActive() {
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster", "c1");
        // The labels map holds the single entry ob_cluster=c1, so its JSON form below is
        // predictable.
        OcpAlarm created = ocpAlarmService.create(
                new OcpAlarm().alarmType("ob_cluster_rs_not_same").scope(OcpAlarmScope.CLUSTER).labels(labels));

        OcpAlarmEntity stored = ocpAlarmRepository.findById(created.getId()).orElseThrow();
        assertEquals("ACTIVE", stored.getStatus().name());
        // Labels are kept as JSON text in the row, while the returned alarm still carries an equal
        // labels map.
        assertEquals("{\"ob_cluster\":\"c1\"}", stored.getLabels());
        assertEquals(labels, created.getLabels());
        // Removes the created row so the metadb keeps no test alarm.
        ocpAlarmRepository.delete(stored);
    }
}
