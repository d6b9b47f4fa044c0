/*
 * Groups the events of one event type under a title for listing; each item pairs an event name
 * with its own title.
 */
package com.veldevel.ocp.service.audit.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "audit events of one event type")
public class AuditEventModule {
    private String eventType;
    private String title;
    private List<AuditEventItem> eventItemList;

    @Data
    public static class AuditEventItem {
        private String eventName;
        private String title;
    }
}
