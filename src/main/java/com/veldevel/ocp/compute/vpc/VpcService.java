/*
 * Reads VPC rows and maps them to Vpc models with id, name and description. Lookups by id come in
 * an Optional form and a throwing form built on it; lookup by name always throws when absent.
 * checkLegalVpcMode combines the VPC mode setting from PropertyManager with the given id.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VpcService {

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private PropertyManager propertyManager;

    public List<Vpc> findAll() {
        return vpcRepository.findAll().stream().map(VpcService::toVpc).collect(Collectors.toList());
    }

    /**
     * True when hosts of the VPC are reached through the ic server: VPC mode is on and the VPC is
     * not the system VPC.
     */
    public boolean checkLegalVpcMode(Long vpcId) {
        // Example: with VPC mode on, a null id or the system VPC id gives false and any other id
        // gives true; with VPC mode off every id gives false.
        return propertyManager.isVpcModeEnabled() && vpcId != null && !OcpConstant.SYSTEM_VPC_ID.equals(vpcId);
    }

    /**
     * Throws NotFoundException when no VPC has the id.
     */
    public Vpc findVpcById(Long vpcId) {
        // Built on getVpcById; the NotFoundException carries COMMON_NOT_FOUND with "Vpc" and the
        // id.
        return getVpcById(vpcId).orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                ErrorCodes.COMMON_NOT_FOUND, "Vpc", vpcId));
    }

    public Optional<Vpc> getVpcById(Long vpcId) {
        return vpcRepository.findById(vpcId).map(VpcService::toVpc);
    }

    /**
     * Unlike the id lookup there is no Optional variant; an unknown name throws NotFoundException
     * with the name as argument.
     */
    public Vpc nullSafeGetVpcByName(String name) {
        return vpcRepository.findByName(name).map(VpcService::toVpc)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND, "Vpc", name));
    }

    /**
     * Shared by all lookups, so every returned Vpc has the same three fields copied from the
     * entity.
     */
    private static Vpc toVpc(VpcEntity entity) {
        return Vpc.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .build();
    }
}
