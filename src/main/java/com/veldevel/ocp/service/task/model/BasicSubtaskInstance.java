package com.veldevel.ocp.service.task.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A subtask of a {@link BasicTaskInstance}, by which its tags are found.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicSubtaskInstance {
    private Long id;
}
