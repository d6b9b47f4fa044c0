/*
 * Checks two parts of failure reporting. The first test runs a failing task through the engine and
 * checks that its subtask log holds the exception name and error code. The second builds the
 * analyzer directly with a single diagnoser and checks that the diagnoser is matched through the
 * cause of the thrown exception.
 */
package com.veldevel.ocp.service.task.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Example;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskLogRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskLogEntity;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.TaskFailureAnalysis;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

@SpringBootTest
class TaskFailureAnalyzeServiceImplTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private SubtaskLogRepository subtaskLogRepository;

    @Test
    void theEngineLogsTheErrorCodeOfAFailedSubtask() {
        TaskInstance task = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("fail").andThen(new FailingSubtask()).build(), new Context());
        // Waits until the task has ended, and checks that it failed, before reading the log, so
        // the assertions below see the entry for the finished subtask.
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, task.getId()).getStatus());

        // Query by example: only the subtask id is set, so the probe matches log rows of that one
        // subtask; the template has a single subtask, so index 0 is the failing one.
        SubtaskLogEntity probe = new SubtaskLogEntity();
        probe.setSubtaskId(task.getSubtasks().get(0).getId());
        // get(0) takes the first matching row and throws if the engine wrote none.
        SubtaskLogEntity entry = subtaskLogRepository.findAll(Example.of(probe)).get(0);
        // The log is expected to name the exception by its simple class name and to store the
        // error code's key, here the illegal-argument code.
        assertEquals("UnexpectedException", entry.getExceptionName());
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT.getKey(), entry.getErrorCode());
    }

    @Test
    void aDiagnoserExplainsTheExceptionsOfItsClass() {
        // The anonymous diagnoser claims ArithmeticException and returns the same diagnosis for
        // any throwable it is given.
        ExceptionDiagnoser diagnoser = new ExceptionDiagnoser() {
            @Override
            public Class<? extends Throwable> getMainExceptionClass() {
                return ArithmeticException.class;
            }

            @Override
            public Optional<ExceptionDiagnosis> diagnose(Throwable e) {
                return Optional.of(new ExceptionDiagnosis(ErrorCodes.COMMON_UNEXPECTED, null, "divided by zero"));
            }
        };
        // The thrown exception is an IllegalStateException that wraps the ArithmeticException, so
        // the expected name and message can only come from the cause; the first argument is passed
        // as null.
        TaskFailureAnalysis analysis = new TaskFailureAnalyzeServiceImpl(List.of(diagnoser))
                .analyze(null, new IllegalStateException(new ArithmeticException())).orElseThrow();
        assertEquals("ArithmeticException", analysis.getExceptionName());
        assertEquals("divided by zero", analysis.getDiagnosisMessage());
    }
}
