/*
 * Tracks the state of each item in a pre-check run as rows keyed by check ID and item key.
 * Initialization writes one PENDING row per item or definition, with a localized item name. As
 * items finish, updateCheckItemResult copies a result's status and failure causes onto the
 * existing row. getFailedDependencyKey reads those rows to decide whether any of an item's
 * dependencies failed. getCheckItemsByKeys maps stored rows to item implementations through
 * PreCheckItemFactory. Rows must be initialized before they are updated, because the full
 * updateStatus only changes rows it finds.
 */
package com.veldevel.ocp.service.precheck.dao;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckStatusRepository;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckItemFactory;
import com.veldevel.ocp.service.precheck.framework.precheck.PreCheckItemDefinition;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 预检查检查项状态管理器
 * <p>
 * 负责预检查检查项状态的数据库操作，包括：
 * - 保存检查项状态
 * - 更新检查项状态
 * - 查询检查项状态
 * </p>
 */
@Repository
@Slf4j
public class PreCheckStatusDaoManager {

    private final PreCheckStatusRepository preCheckStatusRepository;

    /**
     * Field-injected, unlike the repository, so it is set only after the constructor has run and
     * cannot be used inside it.
     */
    @Autowired
    private PreCheckItemFactory itemFactory;

    /**
     * 构造函数
     *
     * @param preCheckStatusRepository 预检查状态仓库
     */
    @Autowired
    public PreCheckStatusDaoManager(PreCheckStatusRepository preCheckStatusRepository) {
        this.preCheckStatusRepository = preCheckStatusRepository;
    }

    /**
     * 根据检查ID和检查项key查找预检查状态
     *
     * @param checkId 预检查ID
     * @param itemKey 检查项key
     * @return 预检查状态
     */
    public Optional<PreCheckStatusEntity> findByCheckIdAndItemKey(String checkId, String itemKey) {
        return preCheckStatusRepository.findByCheckIdAndItemKey(checkId, itemKey);
    }

    /**
     * 根据检查ID查找预检查状态列表
     *
     * @param checkId 预检查ID
     * @return 预检查状态列表
     */
    public List<PreCheckStatusEntity> findByCheckId(String checkId) {
        return preCheckStatusRepository.findByCheckId(checkId);
    }

    /**
     * 保存预检查状态
     *
     * @param entity 预检查状态Entity
     * @return 保存后的预检查Entity
     */
    @Transactional
    public PreCheckStatusEntity save(PreCheckStatusEntity entity) {
        return preCheckStatusRepository.saveAndFlush(entity);
    }

    /**
     * 批量保存预检查状态
     *
     * @param entities 预检查状态Entity列表
     * @return 保存后的预检查状态Entity列表
     */
    @Transactional
    public List<PreCheckStatusEntity> saveAll(List<PreCheckStatusEntity> entities) {
        // Unlike save, no flush follows, so these inserts reach the database at flush or commit
        // time.
        return preCheckStatusRepository.saveAll(entities);
    }

    /**
     * 更新预检查状态
     *
     * @param checkId 检查ID
     * @param itemKey 检查项key
     * @param status 检查项状态
     */
    @Transactional
    public void updateStatus(String checkId, String itemKey, PreCheckStatus status) {
        // A null status is forwarded as null rather than skipped, which differs from the
        // four-argument overload.
        String statusStr = (status != null) ? status.name() : null;
        preCheckStatusRepository.updateStatus(checkId, itemKey, statusStr);
    }

    /**
     * 更新预检查状态（完整信息）
     * 数据库操作放在事务中
     *
     * @param checkId 检查ID
     * @param itemKey 检查项key
     * @param status 检查项状态
     * @param failedCauseList 失败原因列表
     */
    @Transactional
    public void updateStatus(String checkId, String itemKey, PreCheckStatus status, List<PreCheckFailedCause> failedCauseList) {
        // Read-modify-write: loads the row, edits it and flushes, so later queries in the same
        // transaction see the change.
        Optional<PreCheckStatusEntity> entityOpt = preCheckStatusRepository.findByCheckIdAndItemKey(checkId, itemKey);
        if (entityOpt.isPresent()) {
            PreCheckStatusEntity entity = entityOpt.get();
            // A null status leaves the stored status unchanged, but the failure causes are always
            // overwritten, even with null.
            if (status != null) {
                entity.setStatus(status.name());
            }
            entity.setFailedCauseList(failedCauseList);
            preCheckStatusRepository.saveAndFlush(entity);
        } else {
            // A missing row is never created here; the update is dropped with only a warning.
            log.warn("precheck item not exist，cannot update，checkId: {}, itemKey: {}", checkId, itemKey);
        }
    }

    /**
     * 删除预检查状态
     *
     * @param entity 预检查状态Entity
     */
    @Transactional
    public void delete(PreCheckStatusEntity entity) {
        preCheckStatusRepository.delete(entity);
    }

    /**
     * 初始化检查项状态
     * 将所有检查项初始化为PENDING状态并保存到数据库
     *
     * @param checkId 预检查ID
     * @param items 检查项列表
     */
    @Transactional
    public void initializeCheckItems(String checkId, List<PreCheckItem> items) {
        // Each item is saved and flushed separately through save, and a repeated item key is
        // inserted again without any check. An empty list writes nothing but still logs a size of
        // 0.
        for (PreCheckItem item : items) {
            PreCheckStatusEntity entity = PreCheckStatusEntity.builder()
                                                              .checkId(checkId)
                                                              .itemKey(item.getItemKey())
                                                              .itemName(PreCheckI18nUtils.getLocalizedItemName(item.getItemKey()))
                                                              .status(PreCheckStatus.PENDING.name())
                                                              .build();
            save(entity);
        }
        log.info("initialize precheck item status，checkId: {}, item size: {}", checkId, items.size());
    }

    /**
     * 根据检查项key列表获取PreCheckItem列表
     *
     * @param checkId 预检查ID
     * @param itemKeys 检查项key列表
     * @return PreCheckItem列表
     */
    public List<PreCheckItem> getCheckItemsByKeys(String checkId, List<String> itemKeys) {
        // 从数据库加载检查项状态
        List<PreCheckStatusEntity> entities = findByCheckId(checkId).stream()
                                                                    .filter(entity -> itemKeys.contains(entity.getItemKey()))
                                                                    .toList();

        // 根据检查项key从工厂获取对应的PreCheckItem实现
        return entities.stream()
                       .map(entity -> itemFactory.getCheckItem(entity.getItemKey()))
                       .collect(Collectors.toList());
    }
    /**
     * 获取失败的依赖项key
     * 检查依赖项，找出第一个失败的依赖项key
     *
     * @param checkId 预检查ID
     * @param item 当前检查项
     * @return 失败的依赖项key，如果所有依赖项都通过或不存在则返回null
     */
    public String getFailedDependencyKey(String checkId, PreCheckItem item) {
        // Dependencies are checked in list order and the first one stored as FAILED is returned.
        // For example, [A, B] with A PENDING and B FAILED returns B, and with both FAILED returns
        // A.
        List<String> dependencies = item.getDependencies();
        if (dependencies == null || dependencies.isEmpty()) {
            return null;
        }

        for (String dependencyKey : dependencies) {
            // A dependency key the factory does not know is skipped with a warning, so it cannot
            // block the item.
            PreCheckItem dependencyItem = itemFactory.getCheckItem(dependencyKey);
            if (dependencyItem == null) {
                log.warn("dependencies not exist，checkId: {}, itemKey: {}, dependency: {}",
                        checkId, item.getItemKey(), dependencyKey);
                continue;
            }

            // 从数据库获取依赖检查结果
            Optional<PreCheckStatusEntity> entityOpt = findByCheckIdAndItemKey(checkId, dependencyKey);
            if (entityOpt.isPresent()) {
                PreCheckStatusEntity entity = entityOpt.get();
                // valueOf throws if the stored status is null or not a PreCheckStatus name, and
                // the exception propagates to the caller.
                PreCheckStatus status = PreCheckStatus.valueOf(entity.getStatus());
                // Only FAILED counts; a dependency still PENDING, or in any other state, is
                // treated as not failed.
                if (status == PreCheckStatus.FAILED) {
                    return dependencyKey;
                }
            } else {
                // A dependency with no status row for this check is also skipped, not treated as
                // failed.
                log.warn("dependency item not exist，checkId: {}, itemKey: {}, dependency: {}",
                        checkId, item.getItemKey(), dependencyKey);
            }
        }

        // Null means no recorded failure, which also covers dependencies that are unknown or were
        // never initialized.
        return null;
    }
    /**
     * 更新检查项结果
     * 更新检查项状态并保存到数据库
     *
     * @param checkId 预检查ID
     * @param itemKey 检查项key
     * @param result 检查结果
     */
    @Transactional
    public void updateCheckItemResult(String checkId, String itemKey, PreCheckExecuteResult result) {
        // result must be non-null. Its status may be null, and then only the failure causes
        // change.
        PreCheckStatus status = result.getStatus();
        List<PreCheckFailedCause> failedCauseList = result.getFailedCauseList();
        // The call goes straight to the four-argument overload, so it joins this method's
        // transaction and is a no-op with a warning if the item was never initialized.
        updateStatus(checkId, itemKey, status, failedCauseList);
        log.debug("update precheck item status，checkId: {}, itemKey: {}, status: {}",
                checkId, itemKey, status);
    }

    /**
     * 根据检查项定义初始化检查项状态
     * 将所有检查项初始化为PENDING状态并保存到数据库
     *
     * @param checkId 预检查ID
     * @param items 检查项定义列表
     */
    @Transactional
    public void initializeCheckItemDefinitions(String checkId, List<PreCheckItemDefinition> items) {
        // Builds the same PENDING rows as initializeCheckItems but from definitions; if the row
        // shape changes, keep both methods in step.
        for (PreCheckItemDefinition item : items) {
            PreCheckStatusEntity entity = PreCheckStatusEntity.builder()
                                                              .checkId(checkId)
                                                              .itemKey(item.getItemKey())
                                                              .itemName(PreCheckI18nUtils.getLocalizedItemName(item.getItemKey()))
                                                              .status(PreCheckStatus.PENDING.name())
                                                              .build();
            save(entity);
        }
        log.info("initialize precheck item status，checkId: {}, item size: {}", checkId, items.size());
    }
}
