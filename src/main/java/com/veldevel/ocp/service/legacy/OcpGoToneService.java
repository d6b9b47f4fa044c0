/*
 * Sends alarm texts as SMS or mail through JSON POSTs to a service at a configured base URL on
 * port 8341. sendMsg turns newlines into commas, chooses a sender method by alarm type, and
 * converts the parsed reply into a common result using its success flag. The origin tag, sender
 * name and template code are fixed field values.
 */
package com.veldevel.ocp.service.legacy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.alarm.model.OcpAlarmType;
import com.veldevel.ocp.alarm.model.OcpGoToneResp;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.common.util.OcpOkHttp;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Deprecated
@Service
public class OcpGoToneService implements OcpCommonAlarm {
    @Autowired
    private ObjectMapper mapper;

    @Value("${ocp.gotone.url:foo}")
    private String goToneUrl;
    private String msgFrom = "OCP2.0";
    private String senderName = "OCP2.0";
    private String templateCode = "OCP_ALARM_MSG";

    @Override
    public CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg, String subject, Long alarmId, String alarmType) {
        OcpAlarmType type = OcpAlarmType.findType(sendType);
        if (!msg.containsKey("content")) {
            return CommonResult.badRequest("content is null");
        }
        String content = msg.get("content").replaceAll("\n", ",");
        OcpGoToneResp res;
        // Only SMS and MAIL reach the network. IVR and every other type build a failed reply
        // locally.
        switch (type) {
            case SMS:
                res = sendSMSByMobileText(toUser, content);
                break;
            case MAIL:
                res = sendMail(toUser, content, subject);
                break;
            case IVR:
            default:
                res = new OcpGoToneResp(false, "unsupport method " + type.getType());
                break;
        }
        // Both branches copy the same reply fields; only the result status differs.
        if (res.getSuccess()) {
            OcpAlarmResp resp = new OcpAlarmResp(res.getSuccess(), res.getErrorContext(), res.getData());
            return CommonResult.success(resp);
        } else {
            OcpAlarmResp resp = new OcpAlarmResp(res.getSuccess(), res.getErrorContext(), res.getData());
            return CommonResult.internalServerError(res.getErrorContext(), resp);
        }
    }

    /**
     * The template variant wraps the text under "text" inside templateParams and sends the fixed
     * template code. It parses the reply with the injected ObjectMapper and rethrows any exception
     * unchanged.
     */
    private OcpGoToneResp sendSMSByMobileTemplate(String mobile, String content) throws JsonProcessingException {
        try {
            String url = goToneUrl + ":8341/privateapi/gotone/sms";
            Map<String, String> msg = new HashMap<>();
            msg.put("text", content);
            Map<String, Object> params = new HashMap<>();
            params.put("mobile", mobile);
            params.put("templateCode", templateCode);
            params.put("templateParams", msg);
            params.put("msgFrom", msgFrom);
            String res = OcpOkHttp.doPostWithJson(url, params);
            return mapper.readValue(res, OcpGoToneResp.class);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Plain-text SMS: the text goes in "msgText" with no template.
     */
    private OcpGoToneResp sendSMSByMobileText(String mobile, String content) {
        String url = goToneUrl + ":8341/privateapi/gotone/sms";
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("msgText", content);
        params.put("msgFrom", msgFrom);
        String res = OcpOkHttp.doPostWithJson(url, params);
        return JsonUtils.readValue(res, OcpGoToneResp.class);
    }

    /**
     * The body matches the plain-text SMS call, but it is posted to the monitor/goc path.
     */
    private OcpGoToneResp sendIvrByMobile(String mobile, String content) {
        String url = goToneUrl + ":8341/privateapi/gotone/monitor/goc";
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("msgText", content);
        params.put("msgFrom", msgFrom);
        String res = OcpOkHttp.doPostWithJson(url, params);
        return JsonUtils.readValue(res, OcpGoToneResp.class);
    }

    /**
     * The address is used as both the recipient email and the receiver display name. The subject
     * is passed through as given.
     */
    private OcpGoToneResp sendMail(String email, String content, String subject) {
        String url = goToneUrl + ":8341/privateapi/gotone/mail";
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("senderName", senderName);
        params.put("receiverName", email);
        params.put("content", content);
        params.put("subject", subject);
        params.put("msgFrom", msgFrom);
        String res = OcpOkHttp.doPostWithJson(url, params);
        return JsonUtils.readValue(res, OcpGoToneResp.class);
    }
}
