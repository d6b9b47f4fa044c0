/*
 * Read model for one recorded audit event, returned by the service and described for OpenAPI by
 * the Schema annotations. Lombok generates accessors, both constructors and the builder that
 * AuditConvertHelper uses to fill it from the stored entity.
 */
package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(description = "审计事件历史条目")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AuditEventHistory {

    @Schema(description = "事件ID")
    private Long id;

    /**
     * Holds the stored event's eventName, which is renamed on conversion.
     */
    @Schema(description = "操作名称")
    private String operationEvent;

    @Schema(description = "事件类型")
    private EventType eventType;

    @Schema(description = "函数签名")
    private String methodSignature;

    @Schema(description = "资源类型")
    private ResourceType resourceType;

    /**
     * Stays null, not empty, when the stored event has no resources, because the converter only
     * sets it for a non-empty list.
     */
    @Schema(description = "该条审计事件关联的资源劣列表")
    private List<AuditEventResource> resources;

    @Schema(description = "操作者,OCP用户名")
    private String operatorName;

    @Schema(description = "操作者ID,OCP用户ID")
    private Long operatorId;

    @Schema(description = "事件状态, SUCCESS/FAILED")
    private EventStatus status;

    @Schema(description = "事件失败原因")
    private String failedReason;

    /**
     * Set for events that ran as asynchronous tasks.
     */
    @Schema(description = "异步任务的ID")
    private Long taskId;

    @Schema(description = "DAG执行状态，NEW/RETRY")
    private ExecutionType executionType;

    @Schema(description = "请求地址:协议://域名/路径")
    private String requestUrl;

    @Schema(description = "事件信息")
    private String eventInfo;

    @Schema(description = "客户端IP地址")
    private String clientIp;

    @Schema(description = "OcpServer的IP地址")
    private String serverIp;

    /**
     * Both times are copied unchanged from the stored event, offsets included.
     */
    @Schema(description = "事件开始时间")
    private OffsetDateTime startTime;

    @Schema(description = "事件结束时间")
    private OffsetDateTime endTime;
}
