/*
 * Turns a subtask failure into a TaskFailureAnalysis by walking the throwable's cause chain. The
 * constructor indexes each injected ExceptionDiagnoser by its main exception class. analyze first
 * looks for any OcpException in the chain and builds the analysis from its error code and args.
 * Failing that, it hands the first chain element whose exact class has a registered diagnoser to
 * that diagnoser, and returns empty when nothing matches or the diagnoser gives no diagnosis.
 */
package com.veldevel.ocp.service.task.analysis;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.core.task.common.TaskFailureAnalysis;
import com.veldevel.ocp.core.task.common.TaskFailureAnalyzeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TaskFailureAnalyzeServiceImpl implements TaskFailureAnalyzeService {
    /**
     * Keyed by exact class, because lookups use getClass(), so a subclass of a registered
     * exception finds no diagnoser.
     */
    private final Map<Class<?>, ExceptionDiagnoser> diagnoserMap = new HashMap<>();

    public TaskFailureAnalyzeServiceImpl(List<ExceptionDiagnoser> diagnoserList) {
        for (ExceptionDiagnoser diagnoser : diagnoserList) {
            // If two diagnosers report the same main class, the later one in the list replaces the
            // earlier.
            diagnoserMap.put(diagnoser.getMainExceptionClass(), diagnoser);
        }
    }

    @Override
    public Optional<TaskFailureAnalysis> analyze(SubtaskInstanceOverview subtask, Throwable t) {
        // The list holds t first, then its causes from outer to inner, so outer exceptions win
        // ties in both passes below.
        List<Throwable> throwableList = ExceptionUtils.getThrowableList(t);
        for (Throwable e : throwableList) {
            if (e instanceof OcpException) {
                // 如果是 OcpException需要优先做解析
                return Optional.of(analyzeOcpException((OcpException) e));
            }
        }
        // Runs only when no OcpException exists anywhere in the chain. The first registered class
        // found ends the search, even if its diagnoser returns empty.
        for (Throwable e : throwableList) {
            ExceptionDiagnoser diagnoser = diagnoserMap.get(e.getClass());
            if (diagnoser != null) {
                return analyzeTargetException(e, diagnoser);
            }
        }
        return Optional.empty();
    }

    private TaskFailureAnalysis analyzeOcpException(OcpException e) {
        return TaskFailureAnalysis.builder()
                .exceptionName(e.getClass().getSimpleName())
                .errorCode(e.getErrorCode())
                .args(e.getArgs())
                .build();
    }

    /**
     * Only this path sets diagnosisMessage. The OcpException path leaves it unset.
     */
    private Optional<TaskFailureAnalysis> analyzeTargetException(Throwable e, ExceptionDiagnoser diagnoser) {
        Optional<? extends ExceptionDiagnosis> diagnosisOptional = diagnoser.diagnose(e);
        if (!diagnosisOptional.isPresent()) {
            return Optional.empty();
        }
        ExceptionDiagnosis diagnosis = diagnosisOptional.get();
        return Optional.of(TaskFailureAnalysis.builder()
                .exceptionName(e.getClass().getSimpleName())
                .errorCode(diagnosis.getErrorCode())
                .args(diagnosis.getArgs())
                .diagnosisMessage(diagnosis.getDiagnosisMessage())
                .build());
    }
}
