/*
 * Lombok-generated data holder that pairs a log file type with a pattern string, buildable by
 * builder or by either constructor.
 */
package com.veldevel.ocp.service.operation.model;

import com.veldevel.ocp.core.constant.file.LogFileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogFileTypeAndPattern {

    private LogFileType type;
    private String pattern;

}
