package com.veldevel.ocp.executor.model.system;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The sockets on the asked port, as netstat lists them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortOccupiedResult {

    private List<NetStatInfo> netStatInfoList;
}
