/*
 * Runs single periodic jobs through ScheduledJobRunner.tick and checks the rows they write to
 * metric_data in the monitor database. Each test first saves its own metadb rows (clusters,
 * licences, certificates, tenants), then ticks one job by its id, then reads values back through a
 * LIKE match on the labels JSON. Names and cluster ids carry nanoTime so that rows left by other
 * tests in the same database do not match.
 */
package com.veldevel.ocp.service.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;

import jakarta.persistence.EntityManager;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class PeriodicJobsTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObLicenseRepository licenseRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * The two clusters are told apart by their ob_cluster_id labels: the expired licence must
     * publish exactly 0, the valid one a value above 80000.
     */
    @Test
    void licenseJobPublishesZeroForAnExpiredLicence() {
        ObClusterEntity expired = standalone();
        ObClusterEntity valid = standalone();
        // One licence per cluster, one day on either side of now, so the job sees one expired and
        // one valid licence.
        license(expired, OffsetDateTime.now().minusDays(1));
        license(valid, OffsetDateTime.now().plusDays(1));
        tick("CheckClusterLicenseExpiredJob");
        assertEquals(List.of(0.0), values(CheckClusterLicenseExpiredJob.METRIC_NAME, "ob_cluster_id",
                expired.getObClusterId()));
        assertTrue(values(CheckClusterLicenseExpiredJob.METRIC_NAME, "ob_cluster_id", valid.getObClusterId())
                .get(0) > 80000);
    }

    @Test
    void certificateJobPublishesOneForAnExpiredFile() {
        String group = "g" + System.nanoTime();
        // The group and its file are persisted in one transaction, which commits when
        // executeWithoutResult returns, so the job sees both rows.
        transactionTemplate.executeWithoutResult(status -> {
            CertificateGroupEntity entity = new CertificateGroupEntity();
            entity.setName(group);
            entityManager.persist(entity);
            CertificateFileEntity file = new CertificateFileEntity();
            file.setGroup(entity);
            file.setFileName("ca.pem");
            // expireTime is in epoch seconds here: milliseconds divided by 1000, minus 60, puts
            // the expiry a minute in the past.
            file.setExpireTime(System.currentTimeMillis() / 1000 - 60);
            entityManager.persist(file);
        });
        tick("CheckCertificateExpiredJob");
        assertEquals(List.of(1.0), values(CheckCertificateExpiredJob.METRIC_NAME, "certificate_group", group));
    }

    @Test
    void serviceNameJobPublishesOneForAnInvalidServiceName() {
        ObClusterEntity cluster = standalone();
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName("t" + System.nanoTime());
        tenant.setObTenantId(1002L);
        tenant.setStatus(TenantStatus.NORMAL);
        tenant.setServiceName("svc");
        // INVALID is the status the job must publish as 1.
        tenant.setServiceNameStatus(ServiceNameStatus.INVALID);
        tenantDaoManager.saveTenant(tenant);
        tick("CheckAllTenantServiceNameConflictJob");
        // The tenant is matched by its tenant_name label, unique through its nanoTime suffix.
        assertEquals(List.of(1.0), values("ob_tenant_service_name_status", "tenant_name", tenant.getName()));
    }

    /**
     * No metric is checked; the test only requires the run over a standalone cluster to end in
     * SUCCESS.
     */
    @Test
    void tdeJobRunsOverTheClusters() {
        standalone();
        tick("CheckAllTenantTdeInfoJob");
    }

    /**
     * Ticks the job once and fails the test unless the runner records SUCCESS; results are then
     * read from the monitor database.
     */
    private void tick(String jobId) {
        assertEquals(ExecutionStatus.SUCCESS, runner.tick(jobId).getStatus());
    }

    /**
     * Saves a RUNNING standalone cluster, created by admin, with a name and ob cluster id taken
     * from nanoTime.
     */
    private ObClusterEntity standalone() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("job" + System.nanoTime());
        // The modulo keeps the id below 1,000,000,000, e.g. nanoTime 12,345,678,901,234 gives
        // 678,901,234.
        cluster.setObClusterId(System.nanoTime() % 1_000_000_000L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setClusterMode(ClusterMode.STANDALONE);
        cluster.setCreator("admin");
        clusterDaoManager.save(cluster);
        return cluster;
    }

    /**
     * The licence is linked by the cluster's metadb id (getId), not its ob cluster id, and is
     * imported now.
     */
    private void license(ObClusterEntity cluster, OffsetDateTime expiredTime) {
        ObLicenseInfoEntity license = new ObLicenseInfoEntity();
        license.setClusterId(cluster.getId());
        license.setExpiredTime(expiredTime);
        license.setImportTime(OffsetDateTime.now());
        licenseRepository.save(license);
    }

    /**
     * Builds a LIKE pattern for one quoted key-value pair in labels, e.g. label ob_cluster_id and
     * value 42 give %"ob_cluster_id":"42"%. Every matching row comes back, in no set order.
     */
    private List<Double> values(String metric, String label, Object value) {
        return monitorJdbcTemplate.queryForList("SELECT value FROM metric_data WHERE metric_name = ? AND labels LIKE ?",
                Double.class, metric, "%\"" + label + "\":\"" + value + "\"%");
    }
}
