/*
 * Reads and rewrites a cluster's proxy password, which is kept as two cluster-level rows of
 * proxy_config, and lists the proxy's config and memory through plain SQL over JDBC. Each
 * constructor builds a JdbcTemplate on a DriverManagerDataSource, which opens a new connection for
 * each statement. Every read goes through queryForList and every write through update, and both
 * log the SQL and arguments before running them. Password checks hash the candidate with
 * HashUtils.sha1 and compare it with both slots. The rotating update finds the slot that holds the
 * old hash and overwrites the other slot.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.LogContentUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.odp.ProxyMemory;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.obsdk.config.OdpSocketConfig;
import com.veldevel.ocp.obsdk.util.JdbcUtils;
import com.veldevel.ocp.odpsdk.model.OdpParameter;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Slf4j
public class JdbcOdpPasswordOperator implements OdpPasswordOperator {
    /**
     * The two config names under which a password can be stored; lookups and checks consult both.
     */
    private static final String PROXYRO_PASSWORD_SLOT1 = "observer_sys_password";
    private static final String PROXYRO_PASSWORD_SLOT2 = "observer_sys_password1";
    private static final String SHOW_PROXY_CONFIG = "show proxyconfig";
    private static final String SHOW_PROXY_MEMORY = "show proxymemory";

    /**
     * Uses replace, so a write either creates the cluster-level row for the slot or overwrites the
     * row already there.
     */
    private static final String UPDATE_PROXYRO_PASSWORD =
        "replace into proxy_config(cluster_name, name, value, config_level) values (?, ?, ?, 'LEVEL_CLUSTER')";
    private static final String GET_PROXYRO_PASSWORD =
        "select value from proxy_config where cluster_name = ? and name = ? and config_level = 'LEVEL_CLUSTER'";
    private final JdbcTemplate jdbcTemplate;

    public JdbcOdpPasswordOperator(OdpSocketConfig config, String username, String password) {
        // The address and port are fixed to the local host; only the socket config comes from the
        // caller.
        String url = JdbcUtils.getJdbcUrl("127.0.0.1", 2888, "oceanbase", config, true);
        DataSource dataSource = new DriverManagerDataSource(url, username, password);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public JdbcOdpPasswordOperator(String host, Integer port, String username, String password) {
        String url = JdbcUtils.getJdbcUrl(host, port, "oceanbase", true);
        DataSource dataSource = new DriverManagerDataSource(url, username, password);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * The URL is used as given, and any credentials are expected in the properties.
     */
    public JdbcOdpPasswordOperator(String url, Properties properties) {
        DataSource dataSource = new DriverManagerDataSource(url, properties);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public int updateProxyroPassword(String clusterName, String newPasswd) {
        log.info("Begin to update all slots proxyro password, clusterName:{}", clusterName);
        // Both slots get the same value, and the result is the sum of the two reported row counts.
        int affectRows = updateProxyroPasswordInner(clusterName, PROXYRO_PASSWORD_SLOT1, newPasswd);
        affectRows += updateProxyroPasswordInner(clusterName, PROXYRO_PASSWORD_SLOT2, newPasswd);

        return affectRows;
    }

    @Override
    public int updateProxyroPassword(String clusterName, String oldPasswd, String newPasswd) {
        log.info("Begin to update proxyro password, clusterName:{}", clusterName);
        // With no old password to match, both slots are overwritten instead of rotating.
        if (StringUtils.isEmpty(oldPasswd)) {
            return updateProxyroPassword(clusterName, newPasswd);
        }
        String oldPasswdSha1 = StringUtils.isEmpty(oldPasswd) ? "" : HashUtils.sha1(oldPasswd);
        String passwdSlot1 = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT1);
        String passwdSlot2 = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT2);
        // Keeps the slot holding the old hash and writes the new value into the other, so after
        // the call hasProxyroPassword accepts either the old or the new password. Example: slot1
        // holds sha1("a") and old is "a", so slot2 is replaced and slot1 still holds sha1("a").
        if (StringUtils.equals(passwdSlot1, oldPasswdSha1)) {
            return updateProxyroPasswordInner(clusterName, PROXYRO_PASSWORD_SLOT2, newPasswd);
        }
        // when passwdSlot1 not equal, it should in passwdSlot2
        ExceptionUtils.require(StringUtils.equals(passwdSlot2, oldPasswdSha1),
            ErrorCodes.COMMON_UNEXPECTED, "current proxyro password is not match given password", clusterName);
        // Reached only when slot2 held the old hash, so slot1 is overwritten and slot2 is kept. If
        // neither slot matches, the require above throws and nothing is written.
        return updateProxyroPasswordInner(clusterName, PROXYRO_PASSWORD_SLOT1, newPasswd);
    }

    /**
     * Returns the value column of the first row for the cluster and slot, or null when no such row
     * exists.
     */
    public String getProxyroPassword(String clusterName, String slotName) {
        List<String> result = queryForList(GET_PROXYRO_PASSWORD,
            (rs, num) -> {
                // mapRow can throw a checked SQLException, so any throwable is passed on unchanged
                // through rethrow instead of being wrapped.
                try {
                    return rs.getString(1);
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }, clusterName, slotName);
        return result.stream()
            .findFirst()
            .orElse(null);
    }

    @Override
    public boolean hasProxyroPassword(String clusterName, String targetPasswd) {
        String passwordA = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT1);
        String passwordB = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT2);

        // An empty candidate is compared as the empty string rather than hashed; otherwise its
        // hash must equal slot1 or slot2.
        String passwordSh1 = "".equals(targetPasswd) ? "" : HashUtils.sha1(targetPasswd);
        return StringUtils.equals(passwordSh1, passwordA) || StringUtils.equals(passwordSh1, passwordB);
    }

    @Override
    public boolean hasClusterPassword(String clusterName) {
        // Returns true as soon as either slot has a row; slot2 is queried only when slot1 has
        // none.
        String password = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT1);
        if (password == null) {
            password = getProxyroPassword(clusterName, PROXYRO_PASSWORD_SLOT2);
            return password != null;
        }
        return true;
    }

    @Override
    public List<OdpParameter> listOdpParameters() {
        // BeanPropertyRowMapper fills OdpParameter properties from the result columns by matching
        // names.
        return queryForList(SHOW_PROXY_CONFIG, new BeanPropertyRowMapper<>(OdpParameter.class));
    }

    @Override
    public List<ProxyMemory> listProxyMemories() {
        return queryForList(SHOW_PROXY_MEMORY, new BeanPropertyRowMapper<>(ProxyMemory.class));
    }

    private int updateProxyroPasswordInner(String clusterName, String slotName, String password) {
        log.info("Update password slot {}, clusterName:{}", slotName, clusterName);
        return update(UPDATE_PROXYRO_PASSWORD, clusterName, slotName, password);
    }

    private <T> List<T> queryForList(String sql, RowMapper<T> mapper, Object... args) {
        // The SQL and arguments are logged only in the form returned by LogContentUtils, never as
        // passed in.
        log.info("[odpsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
        return jdbcTemplate.query(sql, mapper, args);
    }

    private int update(String sql, Object... args) {
        log.info("[odpsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
        return jdbcTemplate.update(sql, args);
    }

    // rethrows the given throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is checked at runtime and the original
        // throwable propagates. The method never returns normally, and its return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }

}
