/*
 * Publishes one expiry-status metric for each certificate file across all certificate groups. run
 * loads every group in one unpaged query and compares each file's expiry time with the current
 * time. It hands the result to storeCertificateGroupExpiredStatus, which labels the point with
 * group, file and expiry and publishes it at second resolution. Files with no expiry time produce
 * no metric.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * ================================================================
 * CheckCertificateExpiredJob
 *
 * @Description check whether all certificates are expired.
 *
 * ================================================================
 */
@Slf4j
public class CheckCertificateExpiredJob {

    public static final String METRIC_NAME = "ssl_certificate_expired_status";

    public void run() {
        Page<CertificateGroupEntity> certificateGroups =
                Beans.certificateDaoManager().listCertificateGroups(Pageable.unpaged());
        certificateGroups.forEach(certificateGroup -> {
            List<CertificateFileEntity> certificateFiles = certificateGroup.getCertificateFiles();
            for (CertificateFileEntity file : certificateFiles) {
                Long expireTime = file.getExpireTime();
                // A file whose expire time is null is skipped entirely, so it never appears in the
                // metric.
                if (expireTime != null) {
                    // The expire time is in epoch seconds. A file counts as expired once that
                    // instant is earlier than now; an expiry equal to or after now counts as
                    // valid.
                    if (TimeUtils.ofEpochSecond(expireTime).isBefore(OffsetDateTime.now())) {
                        log.warn("Certificate file {} of group {} is expired!",
                                file.getFileName(), certificateGroup.getName());
                        storeCertificateGroupExpiredStatus(certificateGroup, file, true);
                    } else {
                        storeCertificateGroupExpiredStatus(certificateGroup, file, false);
                    }
                }
            }
        });
    }

    /**
     * Value 1.0 marks an expired file and 0.0 a valid one. The expired_time label renders the
     * expiry as an OffsetDateTime string, so it relies on run passing only files with a non-null
     * expire time.
     */
    private void storeCertificateGroupExpiredStatus(CertificateGroupEntity certificateGroup,
            CertificateFileEntity file, boolean expired) {
        OcpMetricPublishService ocpMetricPublishService = Beans.metricPublishService();
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OCP");
        labels.put("certificate_group", certificateGroup.getName());
        labels.put("certificate_file", file.getFileName());
        labels.put("expired_time", TimeUtils.ofEpochSecond(file.getExpireTime()).toString());
        Metric metric = new Metric(METRIC_NAME, labels);
        MetricLine line = new MetricLine(metric, expired ? 1.0 : 0.0, OffsetDateTime.now().toEpochSecond());
        ocpMetricPublishService.publishSecond(line);
    }
}
