/*
 * Manages SOP tasks: it lists the supported SOP types and their default steps, and it creates,
 * updates, reads, lists, starts and deletes tasks. A task stores its target parameters and its
 * merged step list as JSON text. buildAndValidateSteps builds that step list by combining each
 * requested step with the provider template of the same key before anything is saved. Starting a
 * task inserts one execution row and one pending step row per enabled step. If the first step runs
 * automatically, control passes to SopStepService. Reads parse the stored JSON back and combine it
 * with execution and step rows into view objects, while SopAuthorizationService and the
 * organization resource manager guard and register each task id.
 */
package com.veldevel.ocp.service.sop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.sop.definition.SopTargetSummaryFactory;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;
import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopTaskEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.enums.SopType;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepConfigVO;
import com.veldevel.ocp.service.sop.model.SopStepProgressVO;
import com.veldevel.ocp.service.sop.model.SopTaskDetailVO;
import com.veldevel.ocp.service.sop.model.SopTaskListItemVO;
import com.veldevel.ocp.service.sop.model.SopTaskProgressVO;
import com.veldevel.ocp.service.sop.model.SopTypeVO;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;
import com.veldevel.ocp.service.sop.repository.SopExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepTaskInstanceRepository;
import com.veldevel.ocp.service.sop.repository.SopTaskRepository;
import com.veldevel.ocp.service.sop.template.SopStepConfig;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationContext;
import com.veldevel.ocp.service.sop.validation.SopTaskValidatorRegistry;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SopTaskServiceImpl implements SopTaskService {

    /**
     * Accepts 2 to 32 characters. The first character must be a CJK ideograph in the 4E00–9FA5
     * range, a Latin letter, hiragana or katakana. Up to 30 middle characters may also be digits,
     * underscore or the katakana long vowel mark. The last character may be anything but an
     * underscore. For example, "db_backup1" matches, while "a" (too short), "_x" (leading
     * underscore) and "ab_" (trailing underscore) fail.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(
        "^[\u4e00-\u9fa5a-zA-Z\u3041-\u3096\u30A1-\u30FA][\u4e00-\u9fa5a-zA-Z0-9_\u3041-\u3096\u30A1-\u30FA\u30FC]{0,30}[\u4e00-\u9fa5a-zA-Z0-9\u3041-\u3096\u30A1-\u30FA\u30FC]$");

    /**
     * Every SopTypeDefinition bean. listSopTypes exposes each one in list order, and findProvider
     * returns the first one whose type matches.
     */
    @Autowired
    private List<SopTypeDefinition> templateProviders;

    @Autowired
    private SopTaskRepository sopTaskRepository;

    @Autowired
    private SopExecutionRepository sopExecutionRepository;

    @Autowired
    private SopStepExecutionRepository sopStepExecutionRepository;

    /**
     * Used only by deleteSopTask, to remove the task instances attached to step executions.
     */
    @Autowired
    private SopStepTaskInstanceRepository sopStepTaskInstanceRepository;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private OrganizationResourceManager organizationResourceManager;

    @Autowired
    private SopAuthorizationService sopAuthorizationService;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private SopStepService sopStepService;

    /**
     * Builds the start result when the first enabled step waits for confirmation instead of
     * running automatically.
     */
    @Autowired
    private SopExecutionDetailAssembler sopExecutionDetailAssembler;

    @Autowired
    private SopTaskValidatorRegistry sopTaskValidatorRegistry;

    @Autowired
    private SopTargetSummaryFactory sopTargetSummaryFactory;

    @Override
    public List<SopTypeVO> listSopTypes() {
        // One entry per provider, with the type name, hints and constraint text translated. The
        // constraint stays null when the provider has no constraint key.
        return templateProviders.stream().map(p -> SopTypeVO.builder()
            .code(p.getSopType().name())
            .displayName(i18nService.i18n(p.getSopType().getI18nKey()))
            .targetParamHint(p.getTargetParamHintKeys().stream()
                .map(i18nService::i18n)
                .collect(Collectors.toList()))
            .constraints(p.getConstraintKey() == null ? null : i18nService.i18n(p.getConstraintKey())).build())
            .collect(Collectors.toList());
    }

    @Override
    public List<SopStepConfigVO> getSopTypeDefaultSteps(String type) {
        // An unknown or null type name fails here with SOP_TYPE_UNSUPPORTED before any provider
        // lookup.
        SopType sopType = resolveSopType(type);
        SopTypeDefinition provider = findProvider(sopType);
        // Template steps are returned in step-index order. Each step's description is null when no
        // translation exists for it (see i18nStepDescription).
        return provider.getDefaultSteps().stream()
            .sorted(Comparator.comparingInt(SopStepConfig::getStepIndex))
            .map(c -> SopStepConfigVO.builder()
                .stepIndex(c.getStepIndex())
                .stepKey(c.getStepKey())
                .stepKind(c.getStepKind().name())
                .stepName(i18nService.i18n("sop.step." + c.getStepKey()))
                .stepDescription(i18nStepDescription(c.getStepKey()))
                .autoRun(c.isAutoRun())
                .enabled(c.getEnabled())
                .blockNext(c.isBlockNext())
                .editable(c.isEditable())
                .userMovable(c.isUserMovable())
                .minStepIndex(c.getMinStepIndex())
                .maxStepIndex(c.getMaxStepIndex())
                .build())
            .collect(Collectors.toList());
    }

    @Transactional
    @Override
    public SopTaskDetailVO createSopTask(CreateSopTaskParam param) {
        // Name format and uniqueness are checked before the type is resolved, so a bad name is
        // reported even when the type is also invalid.
        validateName(param.getName());
        ExceptionUtils.illegalArgs(!sopTaskRepository.existsByName(param.getName()), ErrorCodes.SOP_NAME_DUPLICATED);

        SopType sopType = resolveSopType(param.getSopType());
        SopTypeDefinition provider = findProvider(sopType);
        // Shallow copy, so validation and serialization work on a map the caller does not hold. A
        // null target map stays null.
        Map<String, Object> targetParam = copyTargetParam(param.getTargetParam());

        List<SopStepConfig> steps = buildAndValidateSteps(param.getSteps(), provider, targetParam);
        // Validators receive the already merged steps, so they see the final index, autoRun and
        // enabled values that will be stored.
        validateSopTask(provider, targetParam, steps);

        // Target access is checked only after all input validation, so invalid input reports a
        // validation error rather than an access error.
        sopAuthorizationService.checkTargetAccess(sopType, targetParam);

        SopTaskEntity entity = SopTaskEntity.builder()
            .name(param.getName())
            .sopType(sopType)
            .targetParam(writeJson(targetParam))
            .stepConfig(writeJson(steps))
            .comments(param.getComments())
            .creator(authenticationFacade.currentUserName())
            .build();
        // Reassigned because save returns the persisted instance with its generated id, which the
        // resource registration and start need.
        entity = sopTaskRepository.save(entity);

        // Registers the new id under the current organization. listSopTasks only shows ids
        // returned by the accessible-resource lookup.
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.SOP_TASK, entity.getId());

        // startNow is a Boolean. Only an explicit true starts the task inside this same
        // transaction; null or false leaves it not started, and the detail then shows NOT_STARTED.
        if (Boolean.TRUE.equals(param.getStartNow())) {
            return toDetailVOWithExecution(entity, startSopTask(entity));
        } else {
            return toDetailVO(entity, null);
        }
    }

    @Override
    public SopTaskDetailVO getSopTask(Long id) {
        // Existence is checked before access, so an unknown id reports not found rather than an
        // access error. Reads pass false to checkTaskAccess, while update, start and delete pass
        // true.
        SopTaskEntity entity = sopTaskRepository.findById(id)
            .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND));
        sopAuthorizationService.checkTaskAccess(id, false);
        // A task has at most one execution row here; absent means the task was never started.
        SopExecutionEntity execution = sopExecutionRepository.findBySopTaskId(id).orElse(null);
        return toDetailVO(entity, execution);
    }

    @Override
    public Page<SopTaskListItemVO> listSopTasks(String name, List<String> displayStatuses,
        List<String> sopTypes, String sortBy, String sortOrder, Pageable pageable) {
        // With no accessible list, or an empty list without the all-resource flag, an empty page
        // is returned and no query runs.
        ResourceArrayList accessibleTaskIds = resourceFilterHelper.getAccessibleResources("SOP_TASK:READ");
        if (accessibleTaskIds == null || (accessibleTaskIds.isEmpty() && !accessibleTaskIds.isAllResource())) {
            return Page.empty(pageable);
        }

        // Spring Data applies this specification to both the page content query and the count
        // query, so it must work for both result types.
        Specification<SopTaskEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new java.util.ArrayList<>();
            if (!accessibleTaskIds.isAllResource()) {
                predicates.add(root.get("id").in(accessibleTaskIds));
            }
            Join<SopTaskEntity, SopExecutionEntity> executionJoin = null;
            if (StringUtils.hasText(name)) {
                // Wildcard characters in the user's text are escaped by SqlUtils, and backslash is
                // declared as the escape character, so the text matches as a literal substring of
                // the name.
                predicates.add(cb.like(root.get("name"),
                    "%" + SqlUtils.escapeWildcards(name) + "%", '\\'));
            }
            if (!CollectionUtils.isEmpty(sopTypes)) {
                // Type filters are converted with SopType.valueOf, so each value must equal an
                // enum constant name exactly.
                List<SopType> types = sopTypes.stream()
                    .map(SopType::valueOf).collect(Collectors.toList());
                predicates.add(root.get("sopType").in(types));
            }
            // NOT_STARTED is never stored. It means no execution row exists, which a LEFT join
            // shows as a null execution id. For example, ["NOT_STARTED","RUNNING"] becomes
            // "execution id is null OR status in (RUNNING)".
            if (!CollectionUtils.isEmpty(displayStatuses)) {
                executionJoin = root.join("execution", JoinType.LEFT);
                boolean notStartedSelected = displayStatuses.contains(SopExecutionStatus.NOT_STARTED.name());
                List<SopExecutionStatus> otherStatuses = displayStatuses.stream()
                    .filter(s -> !SopExecutionStatus.NOT_STARTED.name().equals(s))
                    .map(SopExecutionStatus::valueOf).collect(Collectors.toList());
                if (notStartedSelected) {
                    Predicate notStartedPredicate = cb.isNull(executionJoin.get("id"));
                    if (otherStatuses.isEmpty()) {
                        predicates.add(notStartedPredicate);
                    } else {
                        predicates.add(cb.or(notStartedPredicate, executionJoin.get("status").in(otherStatuses)));
                    }
                } else {
                    // Without NOT_STARTED, the left join behaves like an inner join because a null
                    // status never matches the IN list.
                    predicates.add(executionJoin.get("status").in(otherStatuses));
                }
            }
            // Ordering is skipped for the count query, whose result type is Long. Sorting uses
            // startTime when sortBy is START_TIME (in any case) and finishTime for any other
            // non-empty value.
            if (!Long.class.equals(query.getResultType()) && StringUtils.hasText(sortBy)) {
                Expression<?> sortExpression;
                // Without a status filter there is no join, so a correlated subquery fetches the
                // time from this task's execution. Tasks with no execution get a null sort value.
                if (executionJoin == null) {
                    Subquery<OffsetDateTime> timeSubquery = query.subquery(OffsetDateTime.class);
                    Root<SopExecutionEntity> subqueryRoot = timeSubquery.from(SopExecutionEntity.class);
                    Expression<OffsetDateTime> timeExpr = "START_TIME".equalsIgnoreCase(sortBy)
                        ? subqueryRoot.get("startTime")
                        : subqueryRoot.get("finishTime");
                    timeSubquery.select(timeExpr)
                        .where(cb.equal(subqueryRoot.get("sopTaskId"), root.get("id")));
                    sortExpression = timeSubquery;
                } else {
                    sortExpression = "START_TIME".equalsIgnoreCase(sortBy)
                        ? executionJoin.get("startTime")
                        : executionJoin.get("finishTime");
                }
                // Only DESC, ignoring case, sorts descending; any other sortOrder, including null,
                // sorts ascending.
                query.orderBy("DESC".equalsIgnoreCase(sortOrder)
                    ? cb.desc(sortExpression)
                    : cb.asc(sortExpression));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // When sortBy is given, the caller's Sort is dropped and only the page number and size are
        // kept, so the specification's orderBy is the only ordering. Without sortBy the caller's
        // sort applies unchanged.
        Pageable queryPageable = pageable;
        if (StringUtils.hasText(sortBy) && pageable.isPaged() && pageable.getSort().isSorted()) {
            queryPageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
        }
        Page<SopTaskEntity> page = sopTaskRepository.findAll(spec, queryPageable);

        // Executions and their step rows for the whole page are fetched in two batch queries
        // instead of one query per task.
        List<Long> taskIds = page.getContent().stream()
            .map(SopTaskEntity::getId).collect(Collectors.toList());
        Map<Long, SopExecutionEntity> executionByTaskId = taskIds.isEmpty() ? Map.of()
            : sopExecutionRepository.findAllBySopTaskIdIn(taskIds).stream()
                .collect(Collectors.toMap(SopExecutionEntity::getSopTaskId, Function.identity()));
        List<Long> executionIds = executionByTaskId.values().stream()
            .map(SopExecutionEntity::getId).collect(Collectors.toList());
        // The repository returns rows ordered by execution id and step index. groupingBy keeps
        // that order, so each task's step list is already in step order.
        Map<Long, List<SopStepExecutionEntity>> stepsByExecutionId = executionIds.isEmpty() ? Map.of()
            : sopStepExecutionRepository.findBySopExecutionIdInOrderBySopExecutionIdAscStepIndexAsc(executionIds)
                .stream()
                .collect(Collectors.groupingBy(SopStepExecutionEntity::getSopExecutionId));
        List<SopTaskListItemVO> items = page.getContent().stream()
            .map(e -> {
                SopExecutionEntity execution = executionByTaskId.get(e.getId());
                // A task without an execution gets an empty step list, and toProgress then builds
                // its steps from the stored configuration instead.
                List<SopStepExecutionEntity> stepExecutions = execution == null ? List.of()
                    : stepsByExecutionId.getOrDefault(execution.getId(), List.of());
                return toListItemVO(e, execution, stepExecutions);
            })
            .collect(Collectors.toList());
        // The original pageable is returned, so the caller sees the paging and sort it asked for,
        // with the total from the filtered count.
        return new PageImpl<>(items, pageable, page.getTotalElements());
    }

    @Transactional
    @Override
    public SopTaskDetailVO updateSopTask(Long id, CreateSopTaskParam param) {
        SopTaskEntity entity = sopTaskRepository.findById(id)
            .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND));
        // Update requires the same kind of task access as start and delete (true), unlike
        // getSopTask.
        sopAuthorizationService.checkTaskAccess(id, true);

        validateName(param.getName());
        // Uniqueness ignores this task's own id, so keeping the current name is allowed.
        ExceptionUtils.illegalArgs(!sopTaskRepository.existsByNameAndIdNot(param.getName(), id),
            ErrorCodes.SOP_NAME_DUPLICATED);
        // Once any execution exists, the task's configuration is frozen and the update is refused.
        ExceptionUtils.illegalArgs(!sopExecutionRepository.existsBySopTaskId(id),
            ErrorCodes.SOP_TASK_ALREADY_STARTED);

        // The stored type is used and the request's sopType is ignored, so an update never changes
        // a task's type.
        SopTypeDefinition provider = findProvider(entity.getSopType());
        Map<String, Object> targetParam = copyTargetParam(param.getTargetParam());
        List<SopStepConfig> steps = buildAndValidateSteps(param.getSteps(), provider, targetParam);

        validateSopTask(provider, targetParam, steps);
        sopAuthorizationService.checkTargetAccess(entity.getSopType(), targetParam);

        entity.setName(param.getName());
        entity.setComments(param.getComments());
        entity.setTargetParam(writeJson(targetParam));
        entity.setStepConfig(writeJson(steps));
        entity = sopTaskRepository.save(entity);

        // Same startNow rule as createSopTask: only an explicit true starts the task, using the
        // configuration just saved.
        if (Boolean.TRUE.equals(param.getStartNow())) {
            return toDetailVOWithExecution(entity, startSopTask(entity));
        } else {
            return toDetailVO(entity, null);
        }
    }

    @Transactional
    @Override
    public SopExecutionDetailVO startSopTask(Long id) {
        SopTaskEntity task = sopTaskRepository.findById(id)
            .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND));
        sopAuthorizationService.checkTaskAccess(id, true);
        // Target access is checked again against the stored target parameters before starting,
        // just as create and update check the request's parameters.
        checkTargetAccess(task);
        return startSopTask(task);
    }

    /**
     * Shared by create, update and the public start. It relies on buildAndValidateSteps having
     * guaranteed at least one enabled step in the stored configuration.
     */
    private SopExecutionDetailVO startSopTask(SopTaskEntity task) {
        Long id = task.getId();
        ExceptionUtils.illegalArgs(!sopExecutionRepository.existsBySopTaskId(id),
            ErrorCodes.SOP_TASK_ALREADY_STARTED);
        // A step whose enabled value is null counts as enabled; only an explicit false removes it.
        List<SopStepConfig> enabledSteps = readStepConfig(task.getStepConfig()).stream()
            .filter(s -> !Boolean.FALSE.equals(s.getEnabled()))
            .sorted(Comparator.comparingInt(SopStepConfig::getStepIndex))
            .collect(Collectors.toList());
        // The first enabled step decides the initial status: RUNNING if it runs automatically,
        // otherwise WAITING_CONFIRM. For example, with step 1 disabled and steps 2 and 3 enabled,
        // currentStepIndex starts at 2.
        boolean firstAutoRun = enabledSteps.get(0).isAutoRun();
        SopExecutionStatus execStatus = firstAutoRun
            ? SopExecutionStatus.RUNNING : SopExecutionStatus.WAITING_CONFIRM;
        SopExecutionEntity execution = SopExecutionEntity.builder()
            .sopTaskId(id)
            .status(execStatus)
            .currentStepIndex(enabledSteps.get(0).getStepIndex())
            .executor(authenticationFacade.currentUserName())
            .startTime(OffsetDateTime.now())
            .build();
        // A constraint violation on insert, such as from a second start that passed the exists
        // check at the same time, is reported as already started.
        try {
            execution = sopExecutionRepository.save(execution);
        } catch (DataIntegrityViolationException e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_TASK_ALREADY_STARTED);
        }
        Long executionId = execution.getId();
        // One PENDING row per enabled step, created after the execution so its generated id can be
        // referenced.
        List<SopStepExecutionEntity> stepExecutions = enabledSteps.stream()
            .map(s -> buildStepExecution(executionId, s)).collect(Collectors.toList());
        stepExecutions = sopStepExecutionRepository.saveAll(stepExecutions);
        // For an auto-run first step, SopStepService.start drives the step and returns its view.
        // Otherwise the pending rows are returned as they are.
        if (firstAutoRun) {
            return sopStepService.start(executionId);
        } else {
            return sopExecutionDetailAssembler.toExecutionDetailVO(execution, stepExecutions);
        }
    }

    @Transactional
    @Override
    public void deleteSopTask(Long id) {
        sopTaskRepository.findById(id)
            .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND));
        // Existence is checked first, so an unknown id reports not found before access is checked.
        sopAuthorizationService.checkTaskAccess(id, true);
        SopExecutionEntity execution = sopExecutionRepository.findBySopTaskId(id).orElse(null);
        if (execution != null) {
            SopExecutionStatus status = execution.getStatus();
            // Deletion is allowed only for a task that was never started or whose execution is
            // COMPLETED or FAILED. Any other status raises a conflict.
            if (status != SopExecutionStatus.COMPLETED && status != SopExecutionStatus.FAILED) {
                throw new ConflictException(ErrorCodes.SOP_TASK_DELETE_FORBIDDEN);
            }
            // Children are removed first: task instances of every step row, then the step rows,
            // then the execution, and only then the task and its organization registration.
            sopStepTaskInstanceRepository.deleteAll(
                sopStepExecutionRepository.findBySopExecutionIdOrderByStepIndexAsc(execution.getId()).stream()
                    .flatMap(step -> sopStepTaskInstanceRepository.findBySopStepExecutionId(step.getId()).stream())
                    .collect(Collectors.toList()));
            sopStepExecutionRepository.deleteBySopExecutionId(execution.getId());
            sopExecutionRepository.deleteById(execution.getId());
        }
        sopTaskRepository.deleteById(id);
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.SOP_TASK, id);
    }

    private void checkTargetAccess(SopTaskEntity task) {
        sopAuthorizationService.checkTargetAccess(task.getSopType(), readTargetParam(task.getTargetParam()));
    }

    private void validateName(String name) {
        // hasText rejects null, empty and whitespace-only names before the pattern is applied.
        ExceptionUtils.illegalArgs(
            StringUtils.hasText(name) && NAME_PATTERN.matcher(name).matches(),
            ErrorCodes.SOP_NAME_INVALID);
    }

    private SopType resolveSopType(String type) {
        try {
            // Any exception from valueOf, whether for a null or an unknown name, becomes
            // SOP_TYPE_UNSUPPORTED.
            return SopType.valueOf(type);
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_TYPE_UNSUPPORTED);
        }
    }

    private SopTypeDefinition findProvider(SopType sopType) {
        // A type with no registered provider is reported as unsupported, just like an unknown type
        // name.
        return templateProviders.stream()
            .filter(p -> p.getSopType() == sopType)
            .findFirst()
            .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TYPE_UNSUPPORTED));
    }

    private void validateSopTask(SopTypeDefinition provider,
        Map<String, Object> targetParam, List<SopStepConfig> steps) {
        sopTaskValidatorRegistry.validateIfPresent(provider, SopTaskValidationContext.builder()
            .sopType(provider.getSopType())
            .targetParam(targetParam)
            .steps(steps)
            .build());
    }

    private Map<String, Object> copyTargetParam(Map<String, Object> targetParam) {
        // Top-level shallow copy; nested values are shared with the caller's map.
        return targetParam == null ? null : new HashMap<>(targetParam);
    }

    /**
     * Merges requested steps with the provider's templates and enforces the step rules. Every step
     * key must exist in the template and appear once. A template whose enabled is null is
     * mandatory: it may not be disabled and must be present. Indexes must be unique and cover
     * 1..n. Non-movable steps must keep their template order. The result is sorted by index.
     */
    private List<SopStepConfig> buildAndValidateSteps(List<CreateSopTaskParam.SopStepParam> stepParams,
        SopTypeDefinition provider, Map<String, Object> targetParam) {
        // A null or empty step list is rejected outright.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(stepParams), ErrorCodes.SOP_STEPS_INVALID);

        // Templates are keyed by step key, so each request entry is matched to its template by key
        // rather than by position.
        Map<String, SopStepConfig> templateMap = provider.getDefaultSteps().stream()
            .collect(Collectors.toMap(SopStepConfig::getStepKey, Function.identity()));

        List<SopStepConfig> result = new java.util.ArrayList<>();
        Set<String> providedKeys = new java.util.HashSet<>();
        for (CreateSopTaskParam.SopStepParam p : stepParams) {
            SopStepConfig template = templateMap.get(p.getStepKey());
            ExceptionUtils.illegalArgs(template != null, ErrorCodes.SOP_STEPS_INVALID);
            // Set.add returns false for a key already seen, so a repeated step key is rejected.
            ExceptionUtils.illegalArgs(providedKeys.add(p.getStepKey()), ErrorCodes.SOP_STEPS_INVALID);

            // A null enabled value on the template marks the step as mandatory, so an explicit
            // false from the request is refused.
            if (p.getEnabled() != null && !p.getEnabled() && template.getEnabled() == null) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_STEPS_INVALID);
            }
            // Only a request value that differs from the template counts as a change. A null or
            // equal autoRun value needs no further checks.
            boolean autoRunChanged = p.getAutoRun() != null && p.getAutoRun() != template.isAutoRun();
            boolean requiresRuntimeParam = !CollectionUtils.isEmpty(template.getRequiredParamKeys());
            // Turning autoRun on or off for a step that needs runtime parameters requires those
            // parameters to be ready from the target parameters alone, because no step parameters
            // exist yet (hence the empty map).
            if (autoRunChanged && requiresRuntimeParam
                && !SopStepParamReadiness.isParamReady(template.getRequiredParamKeys(),
                    targetParam, Map.of())) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_AUTORUN_PARAM_NOT_READY,
                    i18nStepName(template.getStepKey()));
            }
            // A step without required parameters may change autoRun only if its template is
            // editable.
            if (autoRunChanged && !requiresRuntimeParam && !template.isEditable()) {
                throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_AUTORUN_LOCKED,
                    i18nStepName(template.getStepKey()));
            }
            // Editability is recomputed from the template and target parameters; the request
            // cannot set it.
            boolean editable = SopStepParamReadiness.resolveEditable(template, targetParam, Map.of());
            // A null requested index falls back to the template index.
            int finalIndex = p.getStepIndex() == null ? template.getStepIndex() : p.getStepIndex();
            // Movable steps must have both bounds defined and lie within them. For example, bounds
            // 2..4 accept an index of 3 and reject 5. Non-movable steps are not range-checked here
            // but must keep their relative order, which is checked below.
            if (template.isUserMovable()) {
                ExceptionUtils.illegalArgs(template.getMinStepIndex() != null
                    && template.getMaxStepIndex() != null
                    && finalIndex >= template.getMinStepIndex()
                    && finalIndex <= template.getMaxStepIndex(), ErrorCodes.SOP_STEP_INDEX_INVALID);
            }
            // Only the index, autoRun and enabled values come from the request; every other field
            // is copied from the template.
            result.add(SopStepConfig.builder()
                .stepIndex(finalIndex)
                .stepKey(template.getStepKey())
                .stepKind(template.getStepKind())
                .autoRun(p.getAutoRun() != null ? p.getAutoRun() : template.isAutoRun())
                .enabled(p.getEnabled() != null ? p.getEnabled() : template.getEnabled())
                .blockNext(template.isBlockNext())
                .editable(editable)
                .userMovable(template.isUserMovable())
                .minStepIndex(template.getMinStepIndex())
                .maxStepIndex(template.getMaxStepIndex())
                .requiredParamKeys(template.getRequiredParamKeys())
                .build());
        }
        // Every mandatory template step must be present in the request, even though optional steps
        // may be left out.
        for (SopStepConfig template : templateMap.values()) {
            if (template.getEnabled() == null) {
                ExceptionUtils.illegalArgs(providedKeys.contains(template.getStepKey()),
                    ErrorCodes.SOP_STEPS_INVALID);
            }
        }
        // At least one step must be enabled (null counts as enabled), so the start logic always
        // finds a first step.
        ExceptionUtils.illegalArgs(result.stream().anyMatch(s -> !Boolean.FALSE.equals(s.getEnabled())),
            ErrorCodes.SOP_STEPS_INVALID);
        // Indexes must form a permutation of 1..n. For 3 steps, {1,2,3} passes, while {1,2,4} (out
        // of range) and {1,1,3} (duplicate) fail.
        Set<Integer> indexes = result.stream().map(SopStepConfig::getStepIndex).collect(Collectors.toSet());
        ExceptionUtils.illegalArgs(indexes.size() == result.size()
            && indexes.stream().allMatch(index -> index >= 1 && index <= result.size()),
            ErrorCodes.SOP_STEP_INDEX_INVALID);
        // The template's non-movable keys in template index order, limited to keys present in the
        // request.
        List<String> fixedTemplateOrder = templateMap.values().stream()
            .filter(template -> !template.isUserMovable())
            .sorted(Comparator.comparingInt(SopStepConfig::getStepIndex))
            .map(SopStepConfig::getStepKey)
            .filter(providedKeys::contains)
            .collect(Collectors.toList());
        List<String> fixedRequestOrder = result.stream()
            .filter(config -> !config.isUserMovable())
            .sorted(Comparator.comparingInt(SopStepConfig::getStepIndex))
            .map(SopStepConfig::getStepKey)
            .collect(Collectors.toList());
        // Non-movable steps must appear in the same relative order as in the template. With fixed
        // steps A(1) and C(3) and a movable B, the order B=1, A=2, C=3 passes, while C=2, A=3
        // fails.
        ExceptionUtils.illegalArgs(fixedTemplateOrder.equals(fixedRequestOrder),
            ErrorCodes.SOP_STEP_INDEX_INVALID);

        // The list is stored sorted by index, which later reads and the start logic rely on.
        result.sort(Comparator.comparingInt(SopStepConfig::getStepIndex));
        return result;
    }

    private String deriveDisplayStatus(SopExecutionEntity execution) {
        // NOT_STARTED is derived from the absence of an execution; it is never a stored status.
        return execution == null ? SopExecutionStatus.NOT_STARTED.name() : execution.getStatus().name();
    }

    private SopTaskDetailVO toDetailVO(SopTaskEntity entity, SopExecutionEntity execution) {
        SopTypeDefinition provider = findProvider(entity.getSopType());
        // Step parameters and execution context are read only when an execution exists, so the
        // provider can build operation objects from runtime values as well as target parameters.
        Map<String, Map<String, Object>> stepParamsByKey = readOperationObjectStepParams(provider, execution);
        return toDetailVO(entity,
            execution == null ? null : deriveDisplayStatus(execution),
            execution == null ? null : execution.getId(),
            provider,
            stepParamsByKey,
            execution == null ? Collections.emptyMap() : readMap(execution.getContext()));
    }

    /**
     * Used right after a start. It prefers the display status and falls back to the raw status,
     * and passes empty step parameters and context, so operation objects come from target
     * parameters only.
     */
    private SopTaskDetailVO toDetailVOWithExecution(SopTaskEntity entity, SopExecutionDetailVO execution) {
        String displayStatus = execution == null ? null : execution.getDisplayStatus();
        if (displayStatus == null && execution != null) {
            displayStatus = execution.getStatus();
        }
        return toDetailVO(entity, displayStatus,
            execution == null ? null : execution.getId(),
            findProvider(entity.getSopType()),
            Collections.emptyMap(),
            Collections.emptyMap());
    }

    /**
     * A null display status is shown as NOT_STARTED, which covers both a task that was never
     * started and a start result without a status.
     */
    private SopTaskDetailVO toDetailVO(SopTaskEntity entity,
        String displayStatus, Long executionId, SopTypeDefinition provider,
        Map<String, Map<String, Object>> stepParamsByKey, Map<String, Object> context) {
        Map<String, Object> targetParam = readTargetParam(entity.getTargetParam());
        Map<String, Object> operationObjects = provider.buildOperationObjects(
            targetParam, stepParamsByKey, context);
        List<SopStepConfig> stepConfigs = readStepConfig(entity.getStepConfig());
        return SopTaskDetailVO.builder()
            .id(entity.getId())
            .name(entity.getName())
            .sopType(entity.getSopType().name())
            .sopTypeDisplayName(i18nService.i18n(entity.getSopType().getI18nKey()))
            .targetParam(targetParam)
            .operationObjects(operationObjects)
            .targetSummary(sopTargetSummaryFactory.build(provider.getTargetSummarySpec(), targetParam))
            .steps(stepConfigs.stream().map(this::toStepConfigVO).collect(Collectors.toList()))
            .comments(entity.getComments())
            .creator(entity.getCreator())
            .createTime(entity.getCreateTime())
            .updateTime(entity.getUpdateTime())
            .displayStatus(displayStatus == null ? SopExecutionStatus.NOT_STARTED.name() : displayStatus)
            .currentExecutionId(executionId)
            .build();
    }

    /**
     * Returns an empty map when there is no execution or the provider declares no operation-object
     * steps. If a step key appears twice, the first row wins. The result is a mutable HashMap
     * keyed by step key.
     */
    private Map<String, Map<String, Object>> readOperationObjectStepParams(SopTypeDefinition provider,
        SopExecutionEntity execution) {
        Set<String> stepKeys = provider.getOperationObjectStepKeys();
        if (execution == null || CollectionUtils.isEmpty(stepKeys)) {
            return Collections.emptyMap();
        }
        return sopStepExecutionRepository.findBySopExecutionIdAndStepKeyIn(
            execution.getId(), new ArrayList<>(stepKeys)).stream()
            .collect(Collectors.toMap(
                SopStepExecutionEntity::getStepKey,
                step -> readMap(step.getStepParam()),
                (first, ignored) -> first,
                HashMap::new));
    }

    private SopTaskListItemVO toListItemVO(SopTaskEntity entity, SopExecutionEntity execution,
        List<SopStepExecutionEntity> stepExecutions) {
        Map<String, Object> targetParam = readTargetParam(entity.getTargetParam());
        String displayStatus = deriveDisplayStatus(execution);
        return SopTaskListItemVO.builder()
            .id(entity.getId())
            .name(entity.getName())
            .sopType(entity.getSopType().name())
            .sopTypeDisplayName(i18nService.i18n(entity.getSopType().getI18nKey()))
            .creator(entity.getCreator())
            .createTime(entity.getCreateTime())
            .displayStatus(displayStatus)
            .displayStatusName(i18nService.i18n("sop.display.status." + displayStatus))
            .targetSummary(sopTargetSummaryFactory.build(findProvider(entity.getSopType())
                .getTargetSummarySpec(), targetParam))
            .executionId(execution != null ? execution.getId() : null)
            .startTime(execution != null ? execution.getStartTime() : null)
            .finishTime(execution != null ? execution.getFinishTime() : null)
            .progress(toProgress(entity, execution, stepExecutions))
            .build();
    }

    /**
     * Before a start, progress lists the enabled configured steps as PENDING with zero completed.
     * After a start, it lists the step rows, and completed counts only SUCCESSFUL rows. For
     * example, rows with 2 SUCCESSFUL, 1 RUNNING and 1 PENDING give 2 of 4.
     */
    private SopTaskProgressVO toProgress(SopTaskEntity entity, SopExecutionEntity execution,
        List<SopStepExecutionEntity> stepExecutions) {
        List<SopStepConfig> stepConfigs = readStepConfig(entity.getStepConfig());
        // Configs are indexed by step index so each execution row can look up its configured
        // editability.
        Map<Integer, SopStepConfig> stepConfigByIndex = stepConfigs.stream()
            .collect(Collectors.toMap(SopStepConfig::getStepIndex, Function.identity()));
        List<SopStepProgressVO> steps;
        int completedSteps;
        if (execution == null) {
            steps = stepConfigs.stream()
                .filter(config -> !Boolean.FALSE.equals(config.getEnabled()))
                .sorted(Comparator.comparingInt(SopStepConfig::getStepIndex))
                .map(config -> SopStepProgressVO.builder()
                    .stepIndex(config.getStepIndex())
                    .stepKey(config.getStepKey())
                    .stepName(i18nService.i18n("sop.step." + config.getStepKey()))
                    .status(SopStepStatus.PENDING.name())
                    .autoRun(config.isAutoRun())
                    .editable(config.isEditable())
                    .build())
                .collect(Collectors.toList());
            completedSteps = 0;
        } else {
            steps = stepExecutions.stream()
                .map(step -> {
                    SopStepConfig config = stepConfigByIndex.get(step.getStepIndex());
                    return SopStepProgressVO.builder()
                        .stepIndex(step.getStepIndex())
                        .stepKey(step.getStepKey())
                        .stepName(i18nService.i18n("sop.step." + step.getStepKey()))
                        .status(step.getStatus().name())
                        .autoRun(step.getAutoRun())
                        .editable(config == null ? null : config.isEditable())
                        .build();
                })
                .collect(Collectors.toList());
            completedSteps = (int) stepExecutions.stream()
                .filter(step -> step.getStatus() == SopStepStatus.SUCCESSFUL)
                .count();
        }
        return SopTaskProgressVO.builder()
            .completedSteps(completedSteps)
            .totalSteps(steps.size())
            .steps(steps)
            .build();
    }

    /**
     * Uses the same field mapping as getSopTypeDefaultSteps, applied to a task's stored steps.
     */
    private SopStepConfigVO toStepConfigVO(SopStepConfig c) {
        return SopStepConfigVO.builder()
            .stepIndex(c.getStepIndex())
            .stepKey(c.getStepKey())
            .stepName(i18nService.i18n("sop.step." + c.getStepKey()))
            .stepKind(c.getStepKind().name())
            .stepDescription(i18nStepDescription(c.getStepKey()))
            .autoRun(c.isAutoRun())
            .enabled(c.getEnabled())
            .blockNext(c.isBlockNext())
            .editable(c.isEditable())
            .userMovable(c.isUserMovable())
            .minStepIndex(c.getMinStepIndex())
            .maxStepIndex(c.getMaxStepIndex())
            .build();
    }

    private String i18nStepName(String stepKey) {
        return i18nService.i18n("sop.step." + stepKey);
    }

    private String i18nStepDescription(String stepKey) {
        String key = "sop.step." + stepKey + ".description";
        String message = i18nService.i18n(key);
        // A translation counts as missing when the service returns the key unchanged; the
        // description is then null instead of the raw key.
        return key.equals(message) ? null : message;
    }

    private String writeJson(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            // Serialization failures become unchecked exceptions, so an enclosing @Transactional
            // method rolls back under Spring's default rules.
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> readTargetParam(String json) {
        return readMap(json);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readMap(String json) {
        // Null or blank JSON yields a new empty mutable map instead of a parse error.
        if (json == null || json.isBlank()) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(json, Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the stored step list back into configs in stored order, which is index order because
     * buildAndValidateSteps sorts before it is written.
     */
    private List<SopStepConfig> readStepConfig(String json) {
        try {
            return objectMapper.readValue(json, new TypeReference<List<SopStepConfig>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each new step row starts PENDING with zero retries and the config's autoRun. Its name is
     * translated once, when the row is created.
     */
    private SopStepExecutionEntity buildStepExecution(Long executionId, SopStepConfig config) {
        return SopStepExecutionEntity.builder()
            .sopExecutionId(executionId)
            .stepIndex(config.getStepIndex())
            .stepKey(config.getStepKey())
            .stepName(i18nService.i18n("sop.step." + config.getStepKey()))
            .status(SopStepStatus.PENDING)
            .autoRun(config.isAutoRun())
            .retryCount(0)
            .build();
    }

}
