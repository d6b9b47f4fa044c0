/*
 * Builds a read model of one arbitration service group from two sources: the group row from its
 * own repository and the member rows from ArbitrationDaoManager. Each member is mapped to an
 * ArbitrationServiceInfo that also carries the group's name, and the members keep the order
 * listByArbGroupId gives them. Nothing is written.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Groups of arbitration services.
 */
@Service
@RequiredArgsConstructor
public class ArbitrationGroupService {

    private final ArbitrationServiceGroupRepository arbitrationServiceGroupRepository;
    private final ArbitrationDaoManager arbitrationDaoManager;

    /**
     * The group with its members by priority, or null when there is no such group.
     */
    public ArbitrationServiceGroup getArbitrationServiceGroup(Long groupId) {
        // An unknown id gives an empty Optional, turned into null here, so callers test for null
        // instead of catching NotFoundException as nullSafeGet callers must.
        ArbitrationServiceGroupEntity group = arbitrationServiceGroupRepository.findById(groupId).orElse(null);
        if (group == null) {
            return null;
        }
        // Members come by priority, those without a priority last and ties by id; a group with no
        // services gets an empty list, not null.
        return ArbitrationServiceGroup.builder()
                .id(group.getId())
                .name(group.getName())
                .arbitrationServices(arbitrationDaoManager.listByArbGroupId(groupId).stream()
                        .map(service -> ArbitrationServiceInfo.builder()
                                .id(service.getId())
                                .svrIp(service.getSvrIp())
                                .svrPort(service.getSvrPort())
                                .status(service.getStatus())
                                .priority(service.getPriority())
                                .groupName(group.getName())
                                .build())
                        .collect(Collectors.toList()))
                .build();
    }
}
