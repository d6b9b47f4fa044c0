/*
 * Decides rate-limit requests for a cluster in which one node holds the counters: the leader of
 * the RATE_LIMIT distributed service. On the leader, acquire answers locally; on a follower, it
 * posts the request as JSON to the leader's acquire endpoint. A scheduled task compares the
 * current role with the role seen on its previous run. It initializes local state on takeover,
 * reloads policies while leading, clears local state and relearns the leader after losing
 * leadership, or looks up the leader address while following. A read-write lock keeps request
 * threads off leaderAddress and policy reloads while the task swaps state under the write lock.
 * Any exception ends in a no-restriction result, so errors let requests through.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.distributed.service.DistributedService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.util.web.HttpCaller;
import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitServerRole;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

import jakarta.annotation.PostConstruct;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class RateLimitFacadeServiceImpl implements RateLimitFacadeService {

    private RateLimitService rateLimitService;
    private DistributedServiceManager serviceManager;
    private InternalRpcProperty internalRpcProperty;
    /**
     * Name under which the distributed service manager tracks this service; used both for the
     * local leadership flag and for looking up the leader's address.
     */
    private static final String SERVICE_NAME_OF_RATE_LIMIT = "RATE_LIMIT";
    private ThreadPoolTaskScheduler taskScheduler;
    /**
     * Delay in seconds between rebuilds of the request headers, so the basic-auth credentials are
     * read again from internalRpcProperty every ten seconds.
     */
    private static final Integer HTTP_HEADER_REFRESH_PERIOD_SEC = 10;
    private RestTemplate restTemplate;

    /**
     * Replaced as a whole by initHttpHeaders on the scheduler thread and read without locking by
     * request threads; volatile makes each new object visible to them.
     */
    private volatile HttpHeaders httpHeaders;
    /**
     * Host and port of the current leader, or null when this node leads, no leader is known or the
     * lookup failed; written under writeLock by the leadership task and read under readLock by
     * outgoing calls.
     */
    private volatile String leaderAddress;
    private int apiConnectTimeoutMillis;
    private int apiReadTimeoutMillis;
    private Long taskSchedulePeriodSec;
    /**
     * The write lock is held by the leadership task while it swaps state (init, clear, new leader
     * address); the read lock lets many requests proceed at once, but never during such a swap.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock writeLock = readWriteLock.writeLock();
    private final Lock readLock = readWriteLock.readLock();
    /**
     * Together with the local IP, identifies this node when checking whether the reported leader
     * is itself.
     */
    private int serverPort;
    private boolean sslEnabled;
    private LocalServer localServer;

    public RateLimitFacadeServiceImpl(RateLimitService rateLimitService,
                                      ThreadPoolTaskScheduler taskScheduler,
                                      DistributedServiceManager serviceManager,
                                      InternalRpcProperty internalRpcProperty,
                                      int apiConnectTimeoutMillis,
                                      int apiReadTimeoutMillis,
                                      Long taskSchedulePeriodSec,
                                      boolean sslEnabled,
                                      int serverPort,
                                      LocalServer localServer) {
        this.rateLimitService = rateLimitService;
        this.taskScheduler = taskScheduler;
        this.serviceManager = serviceManager;
        this.internalRpcProperty = internalRpcProperty;
        this.apiConnectTimeoutMillis = apiConnectTimeoutMillis;
        this.apiReadTimeoutMillis = apiReadTimeoutMillis;
        this.taskSchedulePeriodSec = taskSchedulePeriodSec;
        this.sslEnabled = sslEnabled;
        this.serverPort = serverPort;
        this.localServer = localServer;
    }

    @Override
    public void setRateLimitService(RateLimitService rateLimitService) {
        this.rateLimitService = rateLimitService;
    }

    @Override
    public String getLeaderAddress() {
        return leaderAddress;
    }

    @PostConstruct
    public void init() {
        log.info("Init, apiConnectTimeoutMillis:{}, apiReadTimeoutMillis:{}, taskSchedulePeriodSec:{}",
                apiConnectTimeoutMillis, apiReadTimeoutMillis, taskSchedulePeriodSec);

        // Client and headers are built before the tasks are scheduled, so both exist before any
        // scheduled run or acquire call uses them.
        initRestTemplate();
        initHttpHeaders();

        // One task instance is reused for every run, so its preRole carries the role seen on the
        // previous run; with a fixed delay, runs of this task never overlap.
        taskScheduler.scheduleWithFixedDelay(new RateLimitFacadeServiceImpl.LeadershipCompetingTask(),
                Duration.ofSeconds(taskSchedulePeriodSec));
        taskScheduler.scheduleWithFixedDelay(this::initHttpHeaders,
                Duration.ofSeconds(HTTP_HEADER_REFRESH_PERIOD_SEC));
    }

    private void initHttpHeaders() {
        // A new headers object is filled completely before being published, so readers never see a
        // half-built set.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.CACHE_CONTROL, "no-cache");
        httpHeaders.setBasicAuth(internalRpcProperty.readUsername(), internalRpcProperty.readPassword());
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        this.httpHeaders = httpHeaders;
    }

    private void initRestTemplate() {
        // Outgoing connections are bound to this server's IP, and the same timeouts are also set
        // on the request factory.
        HttpCaller.HttpClientConfig httpClientConfig = HttpCaller.HttpClientConfig
                .builder()
                .connectTimeoutMs(apiConnectTimeoutMillis)
                .readTimeoutMs(apiReadTimeoutMillis)
                .localBindIp(localServer.getIp())
                .build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
                httpClientConfig.generateHttpClient());
        requestFactory.setConnectTimeout(apiConnectTimeoutMillis);
        requestFactory.setReadTimeout(apiReadTimeoutMillis);
        restTemplate = new RestTemplate(requestFactory);
    }

    /**
     * Fails open: any exception from the local limiter or the remote call yields a no-restriction
     * result.
     */
    @Override
    public RateLimitResult acquire(RateLimitContext rateLimitContext) {
        RateLimitResult result = null;
        try {
            if (isLeader()) {
                result = rateLimitService.acquire(rateLimitContext);
            } else {
                result = getRateLimitResultFromRemote(rateLimitContext);
            }
        } catch (Exception e) {
            log.warn("Error in rate limit on:{}, e", rateLimitContext, e);
            result = RateLimitResult.noRestrictionResult();
        }
        return result;
    }

    String rateLimitApi(String leaderAddress) {
        String schema = sslEnabled ? "https" : "http";
        return schema + "://" + leaderAddress + "/api/v2/iam/rateLimiter/acquire";
    }

    /**
     * Same scheme choice as rateLimitApi, for the leader's policy refresh endpoint.
     */
    String flushPolicyApi(String leaderAddress) {
        String schema = sslEnabled ? "https" : "http";
        return schema + "://" + leaderAddress + "/api/v2/iam/rateLimiter/policies/refresh";
    }

    private RateLimitResult getRateLimitResultFromRemote(RateLimitContext rateLimitContext) {
        String url = "";
        RateLimitResult result = RateLimitResult.noRestrictionResult();
        // Body and headers are captured before taking the lock; the headers are whatever object
        // initHttpHeaders last published.
        HttpEntity<String> request = new HttpEntity<>(JsonUtils.toJson(rateLimitContext), httpHeaders);
        // Only the read of leaderAddress is locked, so the address is never taken mid-swap; the
        // HTTP call below runs without the lock and cannot stall the leadership task.
        readLock.lock();
        try {
            // A follower with no known leader lets the request through.
            if (leaderAddress == null) {
                return RateLimitResult.noRestrictionResult();
            }
            url = rateLimitApi(leaderAddress);
        } finally {
            readLock.unlock();
        }
        try {
            result = restTemplate.postForObject(url, request, RateLimitResult.class);
        } catch (RestClientException e) {
            // Timeouts and connection failures are logged apart from other client errors; all of
            // them leave result at the no-restriction default.
            if (e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                log.warn("Acquire remote timeout: {}, {}", url, rateLimitContext);
            } else if (e.getCause() != null && e.getCause() instanceof ResourceAccessException) {
                log.warn(String.format("Can't connect to leader: %s, %s", url, rateLimitContext));
            } else {
                log.warn("Acquire remote error: {}, {}", url, e.getMessage());
            }
        } catch (Exception e) {
            log.warn("Acquire remote error: {}, {}", url, e.getMessage());
        }
        log.debug("Request from remote:{}, got: {}", leaderAddress, result);

        // A null response body also counts as no restriction.
        return result == null ? RateLimitResult.noRestrictionResult() : result;
    }

    @Override
    public synchronized void refresh(RateLimitRefreshSource source) {
        try {
            if (isLeader()) {
                log.info("Flush rate limit policy locally:{}", HostUtils.getLocalIp());
                // The read lock keeps the reload from overlapping with the init or clear the
                // leadership task performs under the write lock.
                readLock.lock();
                try {
                    rateLimitService.refresh(source);
                } finally {
                    readLock.unlock();
                }
            } else {
                String url = "";
                // The refresh call carries headers only, no body; the leader's reply is read as a
                // String and not used.
                HttpEntity<String> request = new HttpEntity<>(httpHeaders);
                readLock.lock();
                try {
                    // With no known leader, the refresh is dropped without a call.
                    if (leaderAddress == null) {
                        return;
                    }
                    url = flushPolicyApi(leaderAddress);
                    log.info("Flush rate limit policy on remote server:{}", leaderAddress);
                } finally {
                    readLock.unlock();
                }
                restTemplate.postForObject(url, request, String.class);
            }
        } catch (Exception e) {
            log.warn("error in flushing policies", e);
        }
    }

    /**
     * A node with no local RATE_LIMIT service counts as a follower.
     */
    private boolean isLeader() {
        DistributedService service = serviceManager.getLocalService(SERVICE_NAME_OF_RATE_LIMIT);
        if (service == null) {
            return false;
        }
        return service.isLeader();
    }

    /**
     * Role tracker run on the scheduler; each run acts on the pair of previous and current role.
     */
    private class LeadershipCompetingTask implements Runnable {

        /**
         * Starts as FOLLOWER, so a node that already leads on the first run goes through
         * onTakeOver rather than a plain refresh.
         */
        private RateLimitServerRole preRole = RateLimitServerRole.FOLLOWER;

        @Override
        public void run() {
            String localIp = HostUtils.getLocalIp();
            try {
                if (isLeader()) {
                    // Still leading: reload policies from the INNER_TASK source. Newly leading:
                    // initialize local limiter state.
                    if (preRole.equals(RateLimitServerRole.LEADER)) {
                        log.info("{}:{} refreshes policies...", localIp, serverPort);
                        refresh();
                    } else {
                        log.info("{}:{} gets the leadership...", localIp, serverPort);
                        onTakeOver();
                    }
                    preRole = RateLimitServerRole.LEADER;
                } else {
                    // Just lost leadership: clear local state and learn the new leader. Still
                    // following: only refresh the leader address.
                    if (preRole.equals(RateLimitServerRole.LEADER)) {
                        log.info("{}:{} loses it's leadership...", localIp, serverPort);
                        reset();
                    } else {
                        refreshLeaderAddress();
                        log.info("After refresh, the leader address is :{}", leaderAddress);
                    }
                    preRole = RateLimitServerRole.FOLLOWER;
                }
            } catch (Exception e) {
                log.warn("Error in refreshing role", e);
            }
        }

        private void refresh() {
            rateLimitService.refresh(RateLimitRefreshSource.INNER_TASK);
        }

        private void reset() {
            // The write lock stops requests from reading the old leader address while local
            // counters are discarded; refreshLeaderAddress takes the same write lock again, which
            // the reentrant lock allows.
            writeLock.lock();
            try {
                // refresh address when resetting
                refreshLeaderAddress();
                rateLimitService.clear();
            } finally {
                writeLock.unlock();
            }
        }

        private void refreshLeaderAddress() {
            writeLock.lock();
            try {
                String newAddress = serviceManager.getLeader(SERVICE_NAME_OF_RATE_LIMIT);
                // Suppose the registry names this very node (local IP plus serverPort) as leader
                // while isLeader reported false. The address is then dropped, so this follower
                // never posts requests to itself, and it stays null until a later run finds
                // another leader.
                if (newAddress != null
                        && newAddress.equals(IPUtils.serverName(HostUtils.getLocalIp(), serverPort))) {
                    log.warn("Error state, the follower found itself leader.");
                    newAddress = null;
                }
                leaderAddress = newAddress;
            } catch (Exception e) {
                // A failed lookup leaves no leader known, so requests pass unrestricted until the
                // next run.
                log.warn("Error in getting leader address", e);
                leaderAddress = null;
            } finally {
                writeLock.unlock();
            }
        }

        private void onTakeOver() {
            // initialize local rate limit state
            writeLock.lock();
            try {
                // Local counters are set up under the write lock, so no read-locked refresh runs
                // against half-initialized state.
                rateLimitService.init();
            } finally {
                writeLock.unlock();
                // A leader answers locally, so it keeps no leader address.
                leaderAddress = null;
            }
        }

    }

}
