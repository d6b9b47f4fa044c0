/*
 * For an ObProxy cluster in CONFIG_URL mode, this pre-check reads each server's global
 * obproxy_config_server_url parameter and verifies that it is an http or https URL whose query has
 * a non-blank ObproxyClusterName. execute loads the cluster and passes early when the mode differs
 * or there are no servers; otherwise it calls checkAllServers, which runs checkSingleServer once
 * per server in list order and collects failed causes in one shared list. checkSingleServer leaves
 * the string test to isConfigUrlValid, which applies UrlValidator first and then parseQueryParams
 * on the URI query. Exceptions at each level become failed causes instead of propagating.
 */
package com.veldevel.ocp.service.precheck.checker.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Pre-check item: ObProxy configUrl 格式与内容校验。
 * <p>
 * 校验点：
 * <ol>
 * <li>ObProxy 集群工作模式为 CONFIG_URL 时，校验 obproxy_config_server_url 参数值格式；</li>
 * <li>格式要求：
 * <ul>
 * <li>必须为合法的 HTTP/HTTPS URL；</li>
 * <li>URL 查询参数中必须包含 ObproxyClusterName 参数；</li>
 * </ul>
 * </li>
 * </ol>
 * </p>
 * <p>
 * 若集群不是 CONFIG_URL 模式，则跳过校验；
 * 依次检查所有 ObProxy 节点的 configUrl 配置。
 * </p>
 */
@Slf4j
@Component
public class ObproxyConfigUrlFormatChecker implements PreCheckItem {

    /**
     * The parsed query must hold this parameter with a non-blank value; the map lookup is
     * case-sensitive, so obproxyclustername=c1 does not satisfy it.
     */
    private static final String CONFIG_URL_CLUSTER_NAME = "ObproxyClusterName";

    private static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[] {"http", "https"});

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private SystemOdpOperatorFactory odpOperatorFactory;

    @Override
    public String getItemKey() {
        // PreCheckItemFactory finds checkers by turning the key into camel case plus a Checker
        // suffix, so this key must convert to this bean's name.
        return PreCheckItemKey.OBPROXY_CONFIG_URL_FORMAT.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // With no prerequisites, DependencyResolver gives this item an in-degree of zero and
        // places it in the first execution level.
        return List.of();
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        Long clusterId = PreCheckParamExtractor.getClusterId(context);
        // A missing cluster id is reported as an illegal argument without a suggestion key rather
        // than thrown.
        if (clusterId == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "obproxy clusterId is null")));
        }

        // An exception from the cluster lookup, the mode check or result building turns into a
        // single unexpected failed cause in the catch below.
        try {
            // 1. 获取 ObProxy Cluster 详细信息
            ObproxyCluster obproxyCluster = obproxyService.getObproxyCluster(clusterId);

            // 2. 判断工作模式，非 CONFIG_URL 模式则跳过校验
            if (obproxyCluster.getWorkMode() != ObproxyWorkMode.CONFIG_URL) {
                log.info("OBProxy cluster {} workMode is {}, skip configUrl check",
                        clusterId, obproxyCluster.getWorkMode());
                // Only CONFIG_URL clusters are checked; any other mode, including a null mode,
                // yields a passed result.
                return PreCheckExecuteResult.passedResult();
            }

            // 3. 获取所有 ObProxy 节点
            List<ObproxyServer> servers = obproxyCluster.getObproxies();
            if (CollectionUtils.isEmpty(servers)) {
                log.info("OBProxy cluster {} has no servers, skip configUrl check", clusterId);
                // An empty or null server list leaves nothing to check and counts as a pass.
                return PreCheckExecuteResult.passedResult();
            }

            // 4. 依次检查所有 Server 的 configUrl 配置
            List<PreCheckFailedCause> failedCauses = checkAllServers(servers);

            if (!failedCauses.isEmpty()) {
                log.warn("OBProxy configUrl check failed for cluster {}, {} server(s) failed", clusterId,
                        failedCauses.size());
                // On the normal path each failing server adds at most one cause, so the logged
                // count matches the failing servers; any non-empty list fails the whole item.
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), failedCauses);
            } else {
                log.info("OBProxy configUrl check passed for cluster {}, {} server(s) checked", clusterId,
                        servers.size());
                return PreCheckExecuteResult.passedResult();
            }

        } catch (Exception e) {
            log.error("Unexpected error in OBProxy configUrl check for cluster {}", clusterId, e);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildUnexpectedFailedCause(e)));
        }
    }

    /**
     * 检查所有 ObProxy 节点的 configUrl 配置。
     */
    private List<PreCheckFailedCause> checkAllServers(List<ObproxyServer> servers) {
        // 使用顺序执行方式
        List<PreCheckFailedCause> failedCauses = new ArrayList<>();
        // Servers are checked one after another, and checkSingleServer catches its own exceptions,
        // so a failure on one server never stops the others from being checked.
        for (ObproxyServer server : servers) {
            checkSingleServer(server, failedCauses);
        }
        return failedCauses;
    }

    /**
     * 检查单个 ObProxy Server 的 configUrl 配置。
     */
    private void checkSingleServer(ObproxyServer server, List<PreCheckFailedCause> failedCauses) {
        try {
            // 获取该 ObProxy 的 OdpOperator
            OdpOperator odpOperator = odpOperatorFactory.createOdpOperator(server.getId());

            // 获取 obproxy_config_server_url 配置
            List<OdpParameter> configUrlParams = odpOperator.listParametersByKey("obproxy_config_server_url");

            // 根据ConfigLevel过滤出包含LEVEL_GLOBAL的参数
            OdpParameter configUrlParam = configUrlParams.stream()
                    .filter(r -> r.getConfigLevel() == ConfigLevel.LEVEL_GLOBAL)
                    .findFirst()
                    .orElse(null);

            // Only the first LEVEL_GLOBAL entry is used and entries at other levels are ignored; a
            // missing global entry or a blank value is reported with the same error code as a
            // malformed URL, with the server IP as argument.
            if (configUrlParam == null || StringUtils.isBlank(configUrlParam.getValue())) {
                log.warn("OBProxy Server {} configUrl parameter not found or empty", server.getIp());
                failedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OBPROXY_PRECHECK_MOVEOUT_CONFIG_URL_INVALID,
                        server.getIp()));
                // Returning here keeps a missing value away from the URL validator and limits the
                // server to one cause.
                return;
            }

            String configUrl = configUrlParam.getValue();

            // 校验 configUrl
            if (!isConfigUrlValid(configUrl)) {
                log.warn("OBProxy Server {} configUrl invalid, configUrl: {}", server.getIp(), configUrl);
                failedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OBPROXY_PRECHECK_MOVEOUT_CONFIG_URL_INVALID,
                        server.getIp()));
            }

        } catch (Exception e) {
            log.error("Failed to check configUrl for OBProxy Server {}", server.getIp(), e);
            // If creating the operator or reading parameters throws, this server gets an
            // unexpected cause carrying the exception message.
            failedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
        }
    }

    /**
     * 校验 configUrl 是否合法。
     * <p>
     * 要求：
     * <ol>
     * <li>整个 URL 必须通过 URL 格式校验</li>
     * <li>必须包含 ObproxyClusterName 参数，且参数值不能为空</li>
     * <li>不能有空的查询参数或无效格式（如：开头多余的 &）</li>
     * </ol>
     * </p>
     *
     * @param configUrl configUrl 字符串
     * @return true-校验通过，false-校验失败
     */
    private boolean isConfigUrlValid(String configUrl) {
        // 1. 校验整个 URL 格式是否合法
        if (!URL_VALIDATOR.isValid(configUrl)) {
            log.warn("configUrl is not a valid URL: {}", configUrl);
            return false;
        }

        // 2. 检查是否包含 ObproxyClusterName 参数
        try {
            // If the URI constructor throws, the catch below treats the URL as invalid.
            URI uri = new URI(configUrl);
            String query = uri.getQuery();

            if (StringUtils.isBlank(query)) {
                return false;
            }

            // 解析查询参数，检查是否存在空的参数或无效的格式
            Map<String, String> queryParams = parseQueryParams(query);
            // A null map means parseQueryParams found an empty segment or a segment that is not in
            // key=value form.
            if (queryParams == null) {
                return false;
            }

            // 检查是否包含 ObproxyClusterName 且值不为空
            return StringUtils.isNotBlank(queryParams.get(CONFIG_URL_CLUSTER_NAME));

        } catch (Exception e) {
            log.warn("Failed to parse configUrl: {}", configUrl, e);
            return false;
        }
    }

    /**
     * 解析 URL 查询参数，并校验参数格式的合法性。
     * <p>
     * 合法格式要求：
     * <ol>
     * <li>不能以 & 开头或结尾</li>
     * <li>每个参数必须是 key=value 的形式</li>
     * <li>参数之间用 & 分隔，不允许连续的 &&</li>
     * </ol>
     * 例如：
     * - ?ObproxyClusterName=xxx&key1=value1 &#x2713; 合法
     * - ?&ObproxyClusterName=xxx&key1=value1 &#x2717; 非法（以 & 开头）
     * - ?ObproxyClusterName=xxx&&key1=value1 &#x2717; 非法（连续的 &&）
     * - ?ObproxyClusterName=xxx&key1 &#x2717; 非法（没有 = 符号）
     * </p>
     *
     * @param query 查询字符串(不包含 ?)
     * @return 参数 Map，如果格式非法返回 null
     */
    private Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<>();

        // 按 & 分割，使用 -1 让 split 不丢弃空字符串，这样可以检测出 &&
        String[] segments = query.split("&", -1);

        // Example: ObproxyClusterName=c1&k=v splits into two segments and yields both pairs, while
        // a=b& splits into a=b and an empty string, which the check below rejects.
        for (String segment : segments) {
            // 检查空字符串段 - 这表示 &&、以 & 开头或以 & 结尾
            if (segment.isEmpty()) {
                log.warn("configUrl query contains empty segment (consecutive or trailing '&'), query: {}", query);
                return null;
            }

            // 解析 key=value
            int equalIndex = segment.indexOf('=');
            // indexOf finds the first '=', so a=b=c gives key a and value b=c; an index of -1 (no
            // '=') or 0 (empty key, as in =x) rejects the whole query.
            if (equalIndex <= 0) {
                // 没有 = 或 = 在开头
                log.warn("configUrl query contains segment without valid key=value format: [{}], query: {}",
                        segment, query);
                return null;
            }

            String key = segment.substring(0, equalIndex);
            // The value may be empty, as in k=; parsing accepts it, and only the
            // ObproxyClusterName value must later be non-blank.
            String value = segment.substring(equalIndex + 1);

            // A repeated key keeps its last value, so ObproxyClusterName=c1&ObproxyClusterName=
            // ends up blank and fails.
            params.put(key, value);
        }

        return params;
    }

}
