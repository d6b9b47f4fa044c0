/*
 * sendMsg forwards every argument unchanged to whichever sender AlarmChannelSelector returns, so
 * callers need not know the configured channel.
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.common.response.CommonResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpCommonAlarmProxy implements OcpCommonAlarm {
    @Autowired
    private AlarmChannelSelector alarmChannelSelector;

    @Override
    public CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg, String subject,
            Long alarmId, String alarmType) {
        // The summary tolerates a null msg map by writing "null" for the content. The sender
        // chosen below still receives msg as it is.
        StringBuilder strBld = new StringBuilder();
        strBld.append("[sendType:").append(sendType)
                .append(",toUser:").append(toUser)
                .append(",content:").append(msg != null && msg.containsKey("content") ? msg.get("content") : "null")
                .append(",subject:").append(subject)
                .append(",alarmType:").append(alarmType)
                .append("]");
        // select() runs on every send and reads the channel value injected at startup.
        return alarmChannelSelector.select().sendMsg(sendType, toUser, msg, subject, alarmId, alarmType);
    }
}
