package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.alarm.model.VPCTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The objects alarms can be raised on. Providers register a supplier per application and scope;
 * on each refresh every supplier is asked again, in the order they registered, and its answer
 * replaces the earlier one. A supplier may read the targets answered before it in the same
 * refresh, and may register the VPCs of clusters and the addresses of tenants on the way.
 */
@Slf4j
@Service
public class AlarmTargetService {

    private final List<Supplier<AlarmTarget>> providers = new CopyOnWriteArrayList<>();

    private final Map<String, AlarmTarget> targets = new ConcurrentHashMap<>();

    private final Map<String, VPCTarget> vpcTargets = new ConcurrentHashMap<>();

    private final Map<String, RelatedTenantIP> relatedTenantIps = new ConcurrentHashMap<>();

    public void addAlarmTargetProvider(Supplier<AlarmTarget> provider) {
        providers.add(provider);
    }

    /**
     * Null when no supplier answered for the application and scope in the last refresh.
     */
    public AlarmTarget getAlarmTarget(OcpAppType appType, OcpAlarmScope scope) {
        return targets.get(key(appType, scope));
    }

    /**
     * Keyed by cluster name and id; a later one for the same cluster replaces the earlier.
     */
    public void addVPCTarget(VPCTarget vpcTarget) {
        vpcTargets.put(vpcTarget.getClusterName() + "-" + vpcTarget.getObClusterId(), vpcTarget);
    }

    public void addRelatedTenantIP(RelatedTenantIP relatedTenantIP) {
        relatedTenantIps.put(relatedTenantIP.getName() + "-" + relatedTenantIP.getObClusterId(), relatedTenantIP);
    }

    /**
     * A supplier that fails or answers null leaves its target out until a later refresh answers.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.target.refresh-interval-seconds:60}", initialDelay = 10,
            timeUnit = TimeUnit.SECONDS)
    public synchronized void refresh() {
        Set<String> answered = new HashSet<>();
        for (Supplier<AlarmTarget> provider : providers) {
            try {
                AlarmTarget target = provider.get();
                if (target != null) {
                    String key = key(target.getAppType(), target.getScope());
                    targets.put(key, target);
                    answered.add(key);
                }
            } catch (Exception e) {
                log.warn("Alarm target provider failed, reason={}", e.getMessage(), e);
            }
        }
        targets.keySet().retainAll(answered);
    }

    private static String key(OcpAppType appType, OcpAlarmScope scope) {
        return appType + "/" + scope;
    }
}
