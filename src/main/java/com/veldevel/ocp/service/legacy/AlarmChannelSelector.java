/*
 * Picks the alarm sender from the ocp.alarm.legacy.channel property, which defaults to
 * "alimonitor".
 */
package com.veldevel.ocp.service.legacy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Deprecated
public class AlarmChannelSelector {
    @Value("${ocp.alarm.legacy.channel:alimonitor}")
    private String alarmChannel;
    
    @Autowired
    private OcpAliMonitorService aliMonitorService;
    @Autowired
    private OcpGoToneService ocpGoToneService;

    @Autowired
    private OcpBankAlarmBusiness ocpBankAlarmBusiness;

    /**
     * Matching is case-sensitive. "gotone" and "bank" select their services. "alimonitor" and any
     * unrecognized value fall back to the monitor service.
     */
    public OcpCommonAlarm select() {
        switch (alarmChannel) {
            case "gotone":
                return ocpGoToneService;
            case "bank":
                return ocpBankAlarmBusiness;
            case "alimonitor":
            default:
                return aliMonitorService;
        }
    }
}
