package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One address and the ports to try on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortConnectItem {

    private String ip;

    private List<Integer> portList;
}
