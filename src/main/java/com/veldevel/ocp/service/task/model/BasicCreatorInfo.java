package com.veldevel.ocp.service.task.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who started a task: the user name, or "system".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicCreatorInfo {
    private String name;
}
