package com.veldevel.ocp.compute.vpc.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * VPC checks on hosts, for code that holds no repositories.
 */
public final class VpcHostUtils {

    private VpcHostUtils() {}

    /**
     * The given id; without one, the id of the VPC with the given name. Null when neither names a
     * VPC.
     */
    public static Long getVpcId(Long vpcId, String vpcName) {
        if (vpcId != null) {
            return vpcId;
        }
        if (StringUtils.isBlank(vpcName)) {
            return null;
        }
        return BeanUtils.getBean(VpcRepository.class).findByName(vpcName).map(VpcEntity::getId).orElse(null);
    }

    /**
     * Fails with COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC unless every host exists and is in the VPC.
     */
    public static void validateHostsAllInVpc(Long vpcId, List<Long> hostIds) {
        List<Long> distinctIds = hostIds.stream().distinct().toList();
        int inVpc = BeanUtils.getBean(HostRepository.class).findByVpcIdAndIdIn(vpcId, distinctIds).size();
        ExceptionUtils.require(inVpc == distinctIds.size(), ErrorCodes.COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC);
    }
}
