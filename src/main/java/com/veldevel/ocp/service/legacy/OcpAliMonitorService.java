/*
 * Sends an alarm text with an HTTP GET to a configured URL and maps the reply to a common result.
 * sendMsg picks the wire method from the alarm type. sendAliMonitorMsg builds the query
 * parameters, including a password hashed by getMD5Str. Delivery counts as successful only when
 * the reply text contains "Success".
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.alarm.model.OcpAlarmType;
import com.veldevel.ocp.alarm.model.OcpAliMonitorResp;
import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.common.util.OcpOkHttp;
import com.veldevel.ocp.common.util.StringUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OcpAliMonitorService implements OcpCommonAlarm {
    @Value("${ocp.alarm.alimonitor.send-url:http://example.com}")
    private String sendUrl;
    
    @Override
    public CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg, String subject, Long alarmId, String alarmType) {
        OcpAlarmType type = OcpAlarmType.findType(sendType);
        if (!msg.containsKey("content")) {
            return CommonResult.badRequest("content is null");
        }
        // Newlines become commas, so "disk full\nhost a" is sent as "disk full,host a".
        String content = msg.get("content").replaceAll("\n", ",");
        OcpAliMonitorResp res;
        // SMS and MAIL pass the type's own name through, and IVR maps to the fixed method
        // "ali-ivr". Any other type produces a -1 result without an HTTP call.
        switch (type) {
            case SMS:
            case MAIL:
                res = sendAliMonitorMsg(type.getType(), toUser, content, subject);
                break;
            case IVR:
                res = sendAliMonitorMsg("ali-ivr", toUser, content, subject);
                break;
            default:
                res = new OcpAliMonitorResp(-1, "unsupport method " + type.getType());
                break;
        }
        // Code 0 becomes a success result. Any other code becomes an internal-server-error result
        // that carries the reply text.
        if (res.getErrCode() == 0) {
            OcpAlarmResp resp = new OcpAlarmResp(Boolean.TRUE, res.getErrMsg(), res.getErrCode());
            return CommonResult.success(resp);
        } else {
            OcpAlarmResp resp = new OcpAlarmResp(Boolean.FALSE, res.getErrMsg(), res.getErrCode());
            return CommonResult.internalServerError(res.getErrMsg(), resp);
        }
    }

    private OcpAliMonitorResp sendAliMonitorMsg(String sendType, String empId, String msg, String subject) {
        // A blank subject is replaced with "test" before sending.
        if (StringUtils.isBlank(subject)) {
            subject = "test";
        }
        Map<String, Object> params = new HashMap<>();
        // A blank sendType or empId is only logged; the request is still sent.
        if (StringUtils.isBlank(sendType) || StringUtils.isBlank(empId)) {
            log.error("sendType:{} or empId:{} is null", sendType, empId);
        }
        String msgCur = msg.replaceAll("\n", ",");

        // the service expects the MD5 of a fixed prefix plus the employee id as password
        String password = "<password-prefix>" + empId;
        params.put("username", "dba");
        params.put("password", getMD5Str(password));
        params.put("method", sendType);
        params.put("sender", "DBATeam");
        params.put("sendTpye", "");
        params.put("charset", "utf-8");
        params.put("message", msgCur);
        params.put("empId", empId);
        params.put("subject", subject);

        String res = OcpOkHttp.doGet(sendUrl, params);
        OcpAliMonitorResp resp;
        // A reply containing "Success" anywhere maps to code 0, and every other reply maps to -1.
        if (res.contains("Success")) {
            resp = new OcpAliMonitorResp(0, res);
        } else {
            resp = new OcpAliMonitorResp(-1, res);
        }
        return resp;
    }

    private String getMD5Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            // Signum 1 makes the digest read as a positive number. toString(16) drops leading
            // zeros, so the hex text can be shorter than 32 characters.
            return new BigInteger(1, md.digest()).toString(16);
        } catch (Exception e) {
            log.error("MD5 occurred error {}", e.toString());
        }
        // If hashing throws, the password sent is the literal "NA".
        return "NA";
    }
}
