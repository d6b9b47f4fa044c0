/*
 * Records a step failure in its own transaction, which REQUIRES_NEW commits separately from any
 * transaction the caller holds. The step is marked FAILED with a truncated message and a finish
 * time, and any submitted task instance ids are linked to it. The parent execution is then
 * reloaded with all its steps, and SopExecutionStatusUpdater decides whether it becomes FAILED.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepTaskInstanceEntity;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.repository.SopExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepTaskInstanceRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SopStepFailureRecorder {

    private final SopExecutionRepository sopExecutionRepository;
    private final SopStepExecutionRepository sopStepExecutionRepository;
    private final SopStepTaskInstanceRepository sopStepTaskInstanceRepository;

    @Autowired
    public SopStepFailureRecorder(SopExecutionRepository sopExecutionRepository,
                                  SopStepExecutionRepository sopStepExecutionRepository,
                                  SopStepTaskInstanceRepository sopStepTaskInstanceRepository) {
        this.sopExecutionRepository = sopExecutionRepository;
        this.sopStepExecutionRepository = sopStepExecutionRepository;
        this.sopStepTaskInstanceRepository = sopStepTaskInstanceRepository;
    }

    /**
     * This constructor leaves the task-instance repository null, so failures recorded through it
     * never link task instances.
     */
    public SopStepFailureRecorder(SopExecutionRepository sopExecutionRepository,
                                  SopStepExecutionRepository sopStepExecutionRepository) {
        this(sopExecutionRepository, sopStepExecutionRepository, null);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordFailure(Long executionId, Long stepId, String errorMessage) {
        recordFailure(executionId, stepId, errorMessage, List.of());
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordFailure(Long executionId, Long stepId, String errorMessage, List<Long> submittedTaskInstanceIds) {
        Optional<SopStepExecutionEntity> stepOpt = sopStepExecutionRepository.findById(stepId);
        if (!stepOpt.isPresent()) {
            return;
        }
        SopStepExecutionEntity step = stepOpt.get();
        // A step that belongs to a different execution is ignored, and nothing is written.
        if (!executionId.equals(step.getSopExecutionId())) {
            return;
        }
        step.setStatus(SopStepStatus.FAILED);
        // The error message is capped at 1024 characters before it is stored.
        step.setErrorMessage(truncate(errorMessage, 1024));
        step.setFinishTime(OffsetDateTime.now());
        sopStepExecutionRepository.save(step);
        // A link row is saved for each submitted id, but only when the repository is present and
        // the list is non-null and non-empty.
        if (sopStepTaskInstanceRepository != null && submittedTaskInstanceIds != null && !submittedTaskInstanceIds.isEmpty()) {
            sopStepTaskInstanceRepository.saveAll(submittedTaskInstanceIds.stream()
                    .map(taskInstanceId -> SopStepTaskInstanceEntity.builder()
                            .sopStepExecutionId(stepId)
                            .taskInstanceId(taskInstanceId)
                            .build())
                    .collect(Collectors.toList()));
        }
        Optional<SopExecutionEntity> executionOpt = sopExecutionRepository.findById(executionId);
        if (!executionOpt.isPresent()) {
            // A missing execution leaves the step failure saved but skips the status update.
            return;
        }
        SopExecutionEntity execution = executionOpt.get();
        List<SopStepExecutionEntity> steps =
                sopStepExecutionRepository.findBySopExecutionIdOrderByStepIndexAsc(executionId);
        // The execution is saved only when it changed. It stays unchanged while another step is
        // still RUNNING or when it is already terminal.
        if (SopExecutionStatusUpdater.tryMarkFailed(execution, steps)) {
            sopExecutionRepository.save(execution);
        }
    }

    private String truncate(String message, int maxLength) {
        // Null and short messages pass through unchanged. A 1500-character message keeps its first
        // 1024 UTF-16 units.
        if (message == null || message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, maxLength);
    }
}
