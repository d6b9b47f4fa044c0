/*
 * The contract shared by the three channel senders and by the proxy that forwards to the selected
 * one.
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.common.response.CommonResult;

import java.util.Map;

public interface OcpCommonAlarm {
    CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg, String Subject, Long alarmId, String alarmType);
}
