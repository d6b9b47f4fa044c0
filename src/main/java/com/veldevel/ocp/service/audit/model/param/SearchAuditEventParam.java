/*
 * Holds criteria for searching audit event history, including a start and end time window.
 * validate checks that window, and toDaoQueryParam maps each field one-to-one into
 * AuditHistoryQueryParam for the DAO layer.
 */
package com.veldevel.ocp.service.audit.model.param;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.audit.model.AuditHistoryQueryParam;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SearchAuditEventParam {

    private List<EventType> eventTypeList;

    private List<String> operationEventList;

    private String resourceName;

    private List<Long> operatorIdList;

    private String eventInfo;

    private EventStatus status;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * Both times must be non-null because startTime.isAfter(endTime) is called directly. Equal
     * times give a check value of true, the same as start before end, while a start of 10:00 and
     * an end of 09:00 give false.
     */
    public void validate() {
        ExceptionUtils.illegalArgs(!startTime.isAfter(endTime), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                Arrays.asList(startTime, endTime));
    }

    /**
     * This method does not call validate itself, so callers that want the time check must invoke
     * it first.
     */
    public AuditHistoryQueryParam toDaoQueryParam() {
        return AuditHistoryQueryParam.builder()
                .eventTypeList(eventTypeList)
                .operationEventList(operationEventList)
                .resourceName(resourceName)
                .operatorIdList(operatorIdList)
                .eventInfo(eventInfo)
                .status(status)
                .startTime(startTime)
                .endTime(endTime)
                .build();
    }

}
