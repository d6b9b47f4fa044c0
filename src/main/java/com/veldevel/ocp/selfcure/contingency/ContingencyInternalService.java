package com.veldevel.ocp.selfcure.contingency;

import org.springframework.stereotype.Service;

/**
 * Contingency plans run by the server itself.
 */
@Service
public class ContingencyInternalService {
}
