package com.veldevel.ocp.core.task.common;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;

import java.util.Optional;

/**
 * Explains why a subtask failed; the engine asks it on every failed attempt.
 */
public interface TaskFailureAnalyzeService {

    Optional<TaskFailureAnalysis> analyze(SubtaskInstanceOverview subtask, Throwable t);
}
