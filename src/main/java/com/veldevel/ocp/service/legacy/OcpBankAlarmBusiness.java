/*
 * Sends an alarm to a configurable HTTP endpoint as one flat parameter map. The map joins fixed
 * fields, taken from a JSON property or from built-in values, with per-alarm fields whose outgoing
 * names a JSON rule map can rename. A property chooses between a form POST and a GET. The reply is
 * parsed as JSON and judged by its "result" field.
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.common.util.OcpOkHttp;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestMethod;

@Slf4j
@Service
@Deprecated
public class OcpBankAlarmBusiness implements OcpCommonAlarm {

    @Value("${ocp.bank.alarm.uri:foo}")
    private String alarmURI;

    @Value("${ocp.bank.alarm.fixed.param:}")
    private String fixedParamJson;

    @Value("${ocp.bank.alarm.ocp.param:}")
    private String essentialParamJson;

    @Value("${ocp.bank.alarm.http.method:GET}")
    private String httpMethod;

    @Override
    public CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg, String subject,
            Long alarmId, String alarmType) {
        // The default "foo" is non-empty, so this check fails only when the property is explicitly
        // set empty. Validate throws IllegalArgumentException for an empty value and
        // NullPointerException for null.
        Validate.notEmpty(alarmURI, "alarmURI not set");
        // The content is percent-encoded before it enters the parameter map.
        String text = OcpOkHttp.percentEncode(msg.get("content"));

        Map<String, Object> fixedParam = new HashMap<>();
        // Both property defaults are empty. So the built-in values below apply when a property is
        // unset or set to an empty string.
        if (StringUtils.isNotEmpty(fixedParamJson)) {
            fixedParam = JsonUtils.readValue(fixedParamJson, Map.class);
        } else {
            fixedParam.put("severity", 2);
            fixedParam.put("status", 1);
            fixedParam.put("sourceId", 19);
            fixedParam.put("sourceEventId", "OB");
            fixedParam.put("sourceCIName", "byOB");
            fixedParam.put("sourceSeverity", "MAJOR");
        }

        // rules map the logical field names to the parameter names the receiver expects
        Map<String, Object> essentialParam = new HashMap<>();
        if (StringUtils.isNotEmpty(essentialParamJson)) {
            // Rule values are the outgoing names, so {"content":"msg"} sends the text as "msg". A
            // logical field missing from the rules is left out entirely and does not fall back to
            // the built-in name.
            Map<String, String> rules = JsonUtils.readValue(essentialParamJson, Map.class);
            if (rules.containsKey("content")) {
                essentialParam.put(rules.get("content"), text);
            }
            if (rules.containsKey("timestamp")) {
                essentialParam.put(rules.get("timestamp"), OcpOkHttp.percentEncode(TimeUtils.getCCBDateFormat()));
            }
            if (rules.containsKey("alarm_id")) {
                essentialParam.put(rules.get("alarm_id"), alarmId);
            }
            if (rules.containsKey("alarm_type")) {
                essentialParam.put(rules.get("alarm_type"), alarmType);
            }
        } else {
            essentialParam.put("summary", text);
            essentialParam.put("lastOccurrence", OcpOkHttp.percentEncode(TimeUtils.getCCBDateFormat()));
            essentialParam.put("sourceIdentifier", alarmId);
            essentialParam.put("sourceAlertKey", alarmType);
        }

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.putAll(essentialParam);
        // Fixed parameters are added last, so on a name clash the fixed value overwrites the
        // per-alarm one.
        requestParams.putAll(fixedParam);

        String alarmRespStr;

        // Only "POST", in any case, sends a form post. A blank or any other value sends a GET with
        // query parameters.
        if (StringUtils.isNotBlank(httpMethod) && httpMethod.equalsIgnoreCase(RequestMethod.POST.name())) {
            alarmRespStr = OcpOkHttp.doPostWithForm(alarmURI, requestParams);
        } else {
            alarmRespStr = OcpOkHttp.doGet(alarmURI, requestParams);
        }

        try {
            // A reply like {"result":"SUCCESS"} counts as success. Non-JSON text, a missing key,
            // another value or a non-string result lands in the catch or falls through to a
            // service-unavailable result carrying the raw reply.
            Map<String, String> alarmResp = JsonUtils.readValue(alarmRespStr, Map.class);
            if (alarmResp.containsKey("result") && alarmResp.get("result").equalsIgnoreCase("success")) {
                // The raw reply is used as both the message and the data.
                OcpAlarmResp resp = new OcpAlarmResp(Boolean.TRUE, alarmRespStr, alarmRespStr);
                return CommonResult.success(resp);
            }
        } catch (Exception e) {
            log.info(e.getLocalizedMessage());
        }

        return CommonResult.serviceUnavailable(alarmRespStr);
    }

}
