/*
 * Holds the log service endpoint, credentials, project, logstore and the topics for user-site and
 * ops-site audit events. Each value comes from a property with a fallback.
 */
package com.veldevel.ocp.service.audit.apsara;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;

@Data
public class AuditEventSLSProperties {
    @Value("${ocp.event.audit.apsara.sls.endpoint:localhost}")
    private String slsEndpoint;

    @Value("${ocp.event.audit.apsara.sls.access-key:default}")
    private String slsAccessKey;

    @Value("${ocp.event.audit.apsara.sls.access-secret:default}")
    private String slsAccessSecret;

    /**
     * These keys start with ocp.audit instead of the ocp.event.audit prefix used by the three
     * above.
     */
    @Value("${ocp.audit.apsara.sls.sls-project:ali-audit-project}")
    private String slsProjectName;

    @Value("${ocp.audit.apsara.sls.sls-logstore:audit_log}")
    private String slsLogstoreName;

    @Value("${ocp.audit.apsara.sls.user-site-topic:oceanbase-ocp-user}")
    private String userSiteSlsTopic;

    @Value("${ocp.audit.apsara.sls.ops-site-topic:oceanbase-ocp-ops}")
    private String opsSiteSlsTopic;
}
