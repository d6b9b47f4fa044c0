/*
 * Copies a cluster's root service events and server events, read through the system operator, into
 * event rows in the metadb. Each public method gives the shared sync a page fetcher and an entity
 * mapper for its source. sync picks the time window, pulls pages until the data runs out, then
 * saves everything with one saveAll. The window for each source starts at the newest event already
 * stored for it.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEventEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterEventRepository;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies the event history of clusters (root service events and server events) into the metadb,
 * from where the last sync left off; the first sync goes back a day.
 */
@Slf4j
@Service
public class ClusterSystemEventService {

    /**
     * Both the page size asked of the cluster and the end-of-data test: a page shorter than this
     * is the last.
     */
    private static final int PAGE_SIZE = 100;
    private static final Duration FIRST_SYNC_SPAN = Duration.ofDays(1);

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private ObClusterEventRepository eventRepository;

    public void syncSystemEvents(Long clusterId) {
        ClusterOperator operator = systemObOperatorFactory.createClusterOperator(clusterId);
        // The fetcher is curried: sync fixes the time window first, then calls it once per offset
        // with no extra filters.
        sync(clusterId, ObClusterEventEntity.SOURCE_ROOT_SERVICE,
                (start, end) -> offset -> operator.listRootServiceEvents(start, end, Collections.emptyMap(),
                        PAGE_SIZE, offset),
                event -> toEntity(clusterId, event));
    }

    public void syncServerEvents(Long clusterId) {
        ClusterOperator operator = systemObOperatorFactory.createClusterOperator(clusterId);
        sync(clusterId, ObClusterEventEntity.SOURCE_SERVER,
                (start, end) -> offset -> operator.listServerEvents(start, end, Collections.emptyMap(),
                        PAGE_SIZE, offset),
                event -> toEntity(clusterId, event));
    }

    /**
     * Source-agnostic: T is the event type of the operator, and the source string selects which
     * stored events set the window start.
     */
    private <T> void sync(Long clusterId, String source,
            BiFunction<Timestamp, Timestamp, Function<Integer, List<T>>> pages,
            Function<T, ObClusterEventEntity> toEntity) {
        // End is fixed once, so every page is read over the same window even while new events
        // arrive.
        Timestamp end = new Timestamp(System.currentTimeMillis());
        // The newest stored event of this source starts the window. When none is stored yet, the
        // window starts 24 hours before end.
        Timestamp start = eventRepository.findTopByClusterIdAndSourceOrderByEventTimeDesc(clusterId, source)
                .map(ObClusterEventEntity::getEventTime)
                .orElse(new Timestamp(end.getTime() - FIRST_SYNC_SPAN.toMillis()));
        Function<Integer, List<T>> page = pages.apply(start, end);
        List<ObClusterEventEntity> entities = new ArrayList<>();
        // Offsets go 0, 100, 200 and so on. With 250 events the pages hold 100, 100 and 50, and
        // the short page ends the loop. With exactly 200, a third, empty page ends it.
        for (int offset = 0; ; offset += PAGE_SIZE) {
            List<T> events = page.apply(offset);
            if (events == null || events.isEmpty()) {
                break;
            }
            events.stream().map(toEntity).forEach(entities::add);
            if (events.size() < PAGE_SIZE) {
                break;
            }
        }
        // Rows are saved only after every page has been read, so an exception from a fetch saves
        // none of them.
        eventRepository.saveAll(entities);
        log.info("Synced {} {} events of cluster {}", entities.size(), source, clusterId);
    }

    private ObClusterEventEntity toEntity(Long clusterId, RootServiceEvent event) {
        ObClusterEventEntity entity = new ObClusterEventEntity();
        entity.setClusterId(clusterId);
        entity.setSource(ObClusterEventEntity.SOURCE_ROOT_SERVICE);
        entity.setEventTime(event.getGmtCreate());
        entity.setModule(event.getModule());
        entity.setEvent(event.getEvent());
        entity.setSvrIp(event.getRsSvrIp());
        // The root service port arrives as text and is parsed; a null port stays null, and
        // non-numeric text throws NumberFormatException.
        entity.setSvrPort(event.getRsSvrPort() == null ? null : Integer.valueOf(event.getRsSvrPort()));
        // Up to four name/value pairs become one JSON object in order. A pair without a name is
        // dropped, and a repeated name keeps the later value.
        Map<String, String> detail = new LinkedHashMap<>();
        putIfNamed(detail, event.getName1(), event.getValue1());
        putIfNamed(detail, event.getName2(), event.getValue2());
        putIfNamed(detail, event.getName3(), event.getValue3());
        putIfNamed(detail, event.getName4(), event.getValue4());
        entity.setDetail(JsonUtils.toJsonString(detail));
        return entity;
    }

    private ObClusterEventEntity toEntity(Long clusterId, ServerEvent event) {
        ObClusterEventEntity entity = new ObClusterEventEntity();
        entity.setClusterId(clusterId);
        entity.setSource(ObClusterEventEntity.SOURCE_SERVER);
        entity.setEventTime(event.getGmtCreate());
        entity.setModule(event.getModule());
        entity.setEvent(event.getEvent());
        entity.setSvrIp(event.getSvrIp());
        // The server port is already a number here, so it is stored as is.
        entity.setSvrPort(event.getSvrPort());
        Map<String, String> detail = new LinkedHashMap<>();
        // Server events carry only two name/value pairs.
        putIfNamed(detail, event.getName1(), event.getValue1());
        putIfNamed(detail, event.getName2(), event.getValue2());
        entity.setDetail(JsonUtils.toJsonString(detail));
        return entity;
    }

    private static void putIfNamed(Map<String, String> detail, String name, String value) {
        // A null or empty name skips the pair; a null value is still stored under its name.
        if (name != null && !name.isEmpty()) {
            detail.put(name, value);
        }
    }
}
