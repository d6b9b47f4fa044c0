/*
 * Stores and queries audit event records and the metadata that says which methods are audited.
 * Callers create events one at a time or in batches. Events tied to asynchronous tasks start as
 * UNFINISHED and are closed later by updateLastAuditEventByTask once the task reaches a terminal
 * state; closing sets the status, the end time and a failure hint. Event metadata is also held in
 * an in-memory map keyed by method signature, which a scheduled refresh fills while the
 * ocp.audit.enabled property is on. findAuditEventMetaByMethodSignatureIfEnable and
 * findAllEventMetas read that map, while the other queries go to the repositories.
 */
package com.veldevel.ocp.service.audit;

import static com.veldevel.ocp.common.util.StringUtils.isNotEmpty;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventEntity;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventMetaEntity;
import com.veldevel.ocp.core.metadb.repo.audit.model.AuditMetaQueryParam;
import com.veldevel.ocp.core.metadb.repo.audit.repository.AuditEventMetaRepository;
import com.veldevel.ocp.core.metadb.repo.audit.repository.AuditEventRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.audit.apsara.AuditEventSLSService;
import com.veldevel.ocp.service.audit.helper.AuditConvertHelper;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.AuditEventModule;
import com.veldevel.ocp.service.audit.model.AuditEventOperator;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventMetaParam;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AuditEventService {

    /**
     * Has one %s for the task id, so task 42 gives "please see the log of task id '42'", which is
     * stored as the failed reason.
     */
    private static final String TASK_FAILED_HINT_TPL = "please see the log of task id '%s'";
    private final AuditEventRepository auditEventRepository;
    private final AuditEventMetaRepository auditEventMetaRepository;
    private final I18nService i18nService;
    private final I18nFieldResolver i18nFieldResolver;
    private final PropertyService propertyService;
    /**
     * Metadata cache keyed by method signature, shared between the scheduled refresh thread and
     * request threads, hence a concurrent map. The refresh only adds or replaces entries and never
     * removes any.
     */
    private final Map<String, AuditEventMetaEntity> methodToAuditEventMetaMap = new ConcurrentHashMap<>(80);

    /**
     * Defaults to false when the property is absent. When true, async events are stamped with role
     * and account fields of the logged-in user, and closed events are also passed to
     * AuditEventSLSService.
     */
    @Value("${apsara.audit.enabled:false}")
    private Boolean apsaraAuditEnabled;

    public AuditEventService(AuditEventRepository auditEventRepository,
            AuditEventMetaRepository auditEventMetaRepository,
            I18nService i18nService,
            I18nFieldResolver i18nFieldResolver, PropertyService propertyService) {
        this.auditEventRepository = auditEventRepository;
        this.auditEventMetaRepository = auditEventMetaRepository;
        this.i18nService = i18nService;
        this.i18nFieldResolver = i18nFieldResolver;
        this.propertyService = propertyService;
    }

    /**
     * Both arguments must be non-null, and the search param must pass its own validate before it
     * is turned into a repository query; each page entry is converted to a DTO.
     */
    public Page<AuditEventHistory> listAuditEventHistories(SearchAuditEventParam param, Pageable pageable) {
        checkParams(param, param != null);
        checkParams(pageable, pageable != null);
        assert param != null;
        param.validate();
        return auditEventRepository.findAllByQueryParam(param.toDaoQueryParam(), pageable)
                .map(AuditConvertHelper::convertToDto);
    }

    public List<AuditEventOperator> listAuditEventOperators() {
        return auditEventRepository.findAllOperators()
                .stream()
                .map(AuditConvertHelper::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * Groups all metadata by event type, then walks EventType.values(), so modules follow enum
     * declaration order and types with no metadata are left out. Module titles come from the
     * type's i18n code, and item titles are resolved for the locale of the current thread.
     * distinct() drops items that compare equal after conversion.
     */
    public List<AuditEventModule> listAuditEventModules() {
        List<AuditEventMetaEntity> auditEventMetas = auditEventMetaRepository.findAll();
        Map<EventType, List<AuditEventMetaEntity>> type2Metas = auditEventMetas.stream()
                .collect(Collectors.groupingBy(AuditEventMetaEntity::getEventType));
        List<AuditEventModule> auditEventModules = Lists.newArrayList();
        for (EventType eventType : EventType.values()) {
            List<AuditEventMetaEntity> metaEntities = type2Metas.get(eventType);
            if (CollectionUtils.isNotEmpty(metaEntities)) {
                AuditEventModule eventModule = new AuditEventModule();
                eventModule.setEventType(eventType.name());
                eventModule.setTitle(i18nService.i18n(eventType.getCode()));
                eventModule.setEventItemList(metaEntities.stream()
                        .map(entity -> {
                            AuditEventModule.AuditEventItem item = AuditConvertHelper.convertToEventItemDto(entity);
                            item.setTitle(i18nFieldResolver.resolve(entity.getTitleI18nKey(),
                                    LocaleContextHolder.getLocale()));
                            return item;
                        })
                        .distinct()
                        .collect(Collectors.toList()));
                auditEventModules.add(eventModule);
            }
        }
        return auditEventModules;
    }

    /**
     * Validates the param, converts it to an entity and saves it, then returns the DTO of the
     * entity that save hands back.
     */
    public AuditEventHistory createAuditEvent(CreateAuditEventParam param) {
        log.info("begin create audit event, param:{}", param.toString());
        param.validate();
        AuditEventEntity entity = auditEventRepository.save(AuditConvertHelper.convertToEntity(param));
        return AuditConvertHelper.convertToDto(entity);
    }

    /**
     * Returns the first match the repository gives for the task and status, or empty when there is
     * none. AuditEventParamFactory uses it to find a failed event to retry.
     */
    public Optional<AuditEventHistory> findAuditEventByTaskIdAndStatus(long taskId, EventStatus status) {
        Optional<AuditEventEntity> optional = auditEventRepository.findFirstByTaskIdAndStatus(taskId, status);
        return optional.map(AuditConvertHelper::convertToDto);
    }

    /**
     * Acts only when the task is in a terminal state and its operation is not ROLLBACK, so a
     * rollback never changes the audit record. For example, a task in state FAILED maps to
     * EventStatus.FAILED and closes its event with an end time and failure hint; a non-terminal
     * state leaves the record untouched.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateLastAuditEventByTask(TaskInstanceOverview taskEntity) {
        TaskState taskState = taskEntity.getState();
        if (taskState.isTerminateState() && taskEntity.getOperation() != TaskOperation.ROLLBACK) {
            this.updateLastAuditStatusByTaskId(taskEntity.getId(), fromTaskStateToEventStatus(taskState));
        }
    }

    /**
     * Each param goes through createAuditEvent in list order. These are direct self-calls, so they
     * run inside this method's transaction, and with rollbackFor Exception a failure on any param
     * undoes the saves already made in the batch. A null or empty list yields an empty list.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<AuditEventHistory> batchCreateAuditEvents(List<CreateAuditEventParam> params) {
        List<AuditEventHistory> histories = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(params)) {
            params.forEach(param -> {
                histories.add(this.createAuditEvent(param));
            });
        }
        return histories;
    }

    /**
     * Pairs params.get(i) with taskIdList.get(i), so both lists must be non-empty and equal in
     * size. Each param is set to UNFINISHED with its task id before saving, which lets
     * updateLastAuditEventByTask find and close it later. Param objects are changed in place, and
     * all saves share one transaction as in batchCreateAuditEvents.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<AuditEventHistory> saveAsyncAuditEvents(List<CreateAuditEventParam> params,
            List<Long> taskIdList) {
        illegalArgs(equalsPositiveSize(params, taskIdList),
                COMMON_ILLEGAL_ARGUMENT,
                "[saveAsyncAuditEvents]:different size or empty size, List<CreateAuditEventParam> and List<Long>");

        List<AuditEventHistory> histories = Lists.newArrayList();
        for (int idx = 0; idx < params.size(); idx++) {
            CreateAuditEventParam param = params.get(idx);
            param.setStatus(EventStatus.UNFINISHED);
            param.setTaskId(taskIdList.get(idx));
            // Requires an AuthenticatedUser in the security context, because the Optional is read
            // without a presence check. The operator name is replaced by an entry from the user's
            // extra properties.
            if (apsaraAuditEnabled) {
                param.setRole(((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get()).getApsaraRole());
                param.setAliUid(((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get()).getAliUid());
                param.setOperatorName((String) ((AuthenticatedUser) SecurityUtils.getCurrentUserDetails().get())
                        .getExtraProperties().get("aliyunID"));
            }
            histories.add(this.createAuditEvent(param));
        }
        return histories;
    }

    /**
     * Uses the same null checks as listAuditEventHistories, but the search param has no validate
     * step. It reads the repository, not the cache.
     */
    public Page<AuditEventMeta> listAuditEventMetas(SearchAuditEventMetaParam param, Pageable pageable) {
        checkParams(param, param != null);
        checkParams(pageable, pageable != null);
        assert param != null;
        return auditEventMetaRepository.findAllByQueryParam(param.toDaoQueryParam(), pageable)
                .map(AuditConvertHelper::convertToDto);
    }

    /**
     * The signature must be non-empty. This queries the repository and ignores the enable flag,
     * unlike the IfEnable variant.
     */
    public Optional<AuditEventMeta> findAuditEventMetaByMethodSignature(String methodSignature) {
        checkParams(methodSignature, isNotEmpty(methodSignature));
        Optional<AuditEventMetaEntity> optional = auditEventMetaRepository.findByMethodSignature(methodSignature);
        return optional.map(AuditConvertHelper::convertToDto);
    }

    /**
     * Reads only the cached map. An unknown signature, one not yet loaded by a refresh and a
     * disabled entry all give empty. The cache stays empty until the first refresh, which runs 30
     * seconds after start and only while auditing is on.
     */
    public Optional<AuditEventMeta> findAuditEventMetaByMethodSignatureIfEnable(String methodSignature) {
        checkParams(methodSignature, isNotEmpty(methodSignature));
        AuditEventMetaEntity entity;
        if ((entity = methodToAuditEventMetaMap.get(methodSignature)) != null) {
            return entity.getEnable() ? Optional.of(AuditConvertHelper.convertToDto(entity)) : Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Loads the cache on demand when it is empty. The refresh does nothing while ocp.audit.enabled
     * is not true, so in that case the result is an empty list. Order follows map iteration, not
     * database order.
     */
    public List<AuditEventMeta> findAllEventMetas() {
        if (methodToAuditEventMetaMap.isEmpty()) {
            refreshMethodToAuditEventMetaMap();
        }
        return methodToAuditEventMetaMap.values().stream()
                .map(AuditConvertHelper::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * False for a null or empty list on either side, or when the sizes differ; for example, 2
     * params and 3 task ids fail.
     */
    private static boolean equalsPositiveSize(List<CreateAuditEventParam> params, List<Long> taskInstances) {
        return CollectionUtils.isNotEmpty(params)
                && CollectionUtils.isNotEmpty(taskInstances)
                && params.size() == taskInstances.size();
    }

    /**
     * The task id must be positive and the status non-null. Only the first entity in the list from
     * findAllByTask is updated, and an empty list is logged and ignored.
     */
    private void updateLastAuditStatusByTaskId(long taskId, EventStatus status) {
        log.info("begin update audit event, taskId:{}, status:{}", taskId, status);
        checkParams(taskId, taskId > 0);
        checkParams(status, Objects.nonNull(status));
        List<AuditEventEntity> events = auditEventRepository.findAllByTask(taskId);
        if (CollectionUtils.isEmpty(events)) {
            log.info("audit event not found, taskId:{}, status:{}", taskId, status);
            return;
        }
        AuditEventEntity entity = events.get(0);
        entity.setStatus(status);
        // The end time marks completion, so it is set for every status other than UNFINISHED.
        if (status != EventStatus.UNFINISHED) {
            entity.setEndTime(OffsetDateTime.now());
        }
        // The failure hint only points to the task log by id; no error text is copied here.
        if (status == EventStatus.FAILED) {
            entity.setFailedReason(String.format(TASK_FAILED_HINT_TPL, taskId));
        }
        auditEventRepository.save(entity);
        // send audit event to sls
        if (apsaraAuditEnabled) {
            log.info("begin send audit event to sls, entity:{}", entity);
            // The bean is fetched from the context at call time rather than injected, and only
            // after the entity has been saved with its new status.
            AuditEventSLSService auditEventSLSService = BeanUtils.getBean(AuditEventSLSService.class);
            auditEventSLSService.sendSLSLogByTask(entity);
        }
    }

    /**
     * The property is read on every call. Null or any value other than "true" (in any letter case)
     * counts as off.
     */
    public boolean enableAudit() {
        String enableAudit = propertyService.getProperty("ocp.audit.enabled");
        return "true".equalsIgnoreCase(enableAudit);
    }

    /**
     * Runs at a fixed rate in seconds set by the property, 60 by default, starting 30 seconds
     * after startup; findAllEventMetas also calls it directly. It loads every metadata row through
     * an empty query with an unpaged request. Each row goes in under its method signature, so a
     * later row with the same signature overwrites an earlier one.
     */
    @Scheduled(
            fixedRateString = "${ocp.audit.refresh-event-meta.interval.seconds:60}",
            initialDelay = 30L,
            timeUnit = TimeUnit.SECONDS)
    public void refreshMethodToAuditEventMetaMap() {
        if (enableAudit()) {
            log.info("[refreshMethodToAuditEventMetaIdMap] begin refresh method to audit event meta map...");
            Page<AuditEventMetaEntity> auditEventMetas =
                    auditEventMetaRepository.findAllByQueryParam(AuditMetaQueryParam.builder().build(),
                            Pageable.unpaged());
            auditEventMetas.forEach(meta -> {
                methodToAuditEventMetaMap.put(meta.getMethodSignature(), meta);
            });

            log.info("[refreshMethodToAuditEventMetaIdMap] refresh method to audit event meta map success");
        }
    }

    /**
     * SUCCESSFUL maps to SUCCESS and FAILED maps to FAILED. Any other state maps to UNFINISHED, so
     * its event gets no end time.
     */
    private EventStatus fromTaskStateToEventStatus(TaskState state) {
        switch (state) {
            case SUCCESSFUL:
                return EventStatus.SUCCESS;
            case FAILED:
                return EventStatus.FAILED;
            default:
                return EventStatus.UNFINISHED;
        }
    }

    /**
     * Shared guard that passes the condition to illegalArgs along with the common illegal-argument
     * code and the checked value as detail.
     */
    private static void checkParams(Object param, Boolean condition) {
        illegalArgs(condition, COMMON_ILLEGAL_ARGUMENT, param);
    }
}
