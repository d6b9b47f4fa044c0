/*
 * Checks one imported HOST credential, tagged with its line number, and returns a
 * CredentialValidateItem describing it. call() first validates the hosts in the credential's
 * SshSecret. Hosts whose VPC or saved host record cannot be found are set apart, and the rest are
 * checked over SSH through CredentialService after their cached SSH connectors are invalidated.
 * Both groups are written as JSON into the item's validationInfo. It then copies saved host ids
 * onto the item's hosts and flags whether a HOST credential with the same name already exists.
 * Services are looked up through Beans at each use.
 */
package com.veldevel.ocp.service.credential.validator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty.AddressPair;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

public class SshValidateExecutor implements Callable<CredentialValidateItem> {

    private final Credential credential;
    private final Long lineNum;

    /**
     * Any credential whose target type is not HOST is rejected with IllegalArgumentException from
     * Validate.isTrue; lineNum becomes the item's number.
     */
    public SshValidateExecutor(Credential credential, Long lineNum) {
        Validate.isTrue(AccessTargetType.HOST.equals(credential.getTargetType()),
                "credential type must be HOST");
        this.credential = credential;
        this.lineNum = lineNum;
    }

    @Override
    public CredentialValidateItem call() {
        CredentialValidateItem validateItem = CredentialValidateItem.fromCredential(credential);
        validateItem.setNumber(this.lineNum);
        // validateHosts calls removeAll on the host list returned by the credential's SshSecret,
        // so that list no longer holds the missing hosts afterwards.
        validateHosts(validateItem);
        // host_id
        attachHostId(validateItem);

        // validate name
        validateNameExists(validateItem);
        return validateItem;
    }

    private void attachHostId(CredentialValidateItem validateItem) {
        // Each host's id is taken from the saved record with the same VPC id, inner IP and SSH
        // port, and the host objects are updated in place.
        List<Host> hosts = validateItem.getSshSecret().getHosts();
        if (CollectionUtils.isNotEmpty(hosts)) {
            HostService hostService = Beans.hostService();
            for (Host host : hosts) {
                Host savedHost = hostService.findByVpcIdAndInnerIpAddressAndSshPort(
                        host.getVpcId(), host.getInnerIpAddress(), host.getSshPort());
                host.setId(savedHost.getId());
            }
        }
    }

    private void validateHosts(CredentialValidateItem validateItem) {

        SshSecret sshSecret = credential.getSshSecret();
        List<Host> hosts = sshSecret.getHosts();

        // With no hosts there is nothing to check, and neither the valid flag nor validationInfo
        // is set here.
        if (CollectionUtils.isEmpty(hosts)) {
            return;
        }

        List<Host> notExistHosts = getNotExistHosts(hosts);
        // remove not exist host: the hosts rest now are exists
        hosts.removeAll(notExistHosts);

        ValidationResult validationResult = validateConnections(hosts);

        // The item is valid only when every host was found and no connection check failed; for
        // example, 3 hosts with 1 missing gives false even if the other 2 connect.
        validateItem.setValid(CollectionUtils.isEmpty(notExistHosts)
                && validationResult.getNumberOfFailure() == 0);

        // Missing hosts are listed first, each marked HOST_NOT_EXISTS, followed by one entry per
        // connection detail.
        List<HostCheckResult> checkResults = buildCheckResult(notExistHosts, validationResult);
        validateItem.setValidationInfo(JsonUtils.toJsonString(checkResults));
    }

    private void validateNameExists(CredentialValidateItem validateItem) {
        CredentialService credentialService = Beans.credentialService();
        List<Credential> credentials = credentialService.listCredentials(AccessTargetType.HOST);
        // Each HOST credential's name is compared with equals, so the match is case-sensitive; the
        // lambda parameter shadows the credential field.
        boolean exists = credentials.stream()
                .anyMatch(credential -> credential.getName().equals(validateItem.getName()));
        validateItem.setExists(exists);
    }

    private List<HostCheckResult> buildCheckResult(
            List<Host> notExistHosts, ValidationResult validationResult) {

        List<HostCheckResult> results = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(notExistHosts)) {
            notExistHosts.forEach(host -> {
                HostCheckResult result = HostCheckResult.builder()
                        .hostId(host.getId())
                        .vpcId(Long.valueOf(host.getVpcId()))
                        .innerIpAddress(host.getInnerIpAddress())
                        .sshPort(host.getSshPort())
                        .connectionResult(ConnectionResult.HOST_NOT_EXISTS).build();
                results.add(result);
            });
        }

        List<ValidationDetail> details = validationResult.getDetails();
        if (CollectionUtils.isNotEmpty(details)) {
            details.forEach(detail -> {
                HostCheckResult result = HostCheckResult
                        .builder()
                        .hostId(detail.getTargetId())
                        .vpcId(detail.getVpcId())
                        .message(detail.getMessage())
                        .innerIpAddress(detail.getIp())
                        .sshPort(detail.getPort())
                        .connectionResult(detail.getConnectionResult())
                        .build();
                results.add(result);
            });
        }
        return results;
    }

    private ValidationResult validateConnections(List<Host> hosts) {
        // Duplicate IPs collapse in the set, and the connectors cached for these addresses under
        // the SSH protocol are invalidated before the batch request is built.
        Set<String> ipSet = hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toSet());
        Connectors.invalidateConnector(ipSet, Protocol.SSH);
        CredentialService credentialService = Beans.credentialService();
        SshSecret sshSecret = credential.getSshSecret();
        ValidateCredentialParam request = new ValidateCredentialParam();
        request.setTargetType(AccessTargetType.HOST);
        BatchSshValidateProperty property = new BatchSshValidateProperty();
        // Each remaining host becomes one address pair, in list order. The secret's type, username
        // and passphrase travel with the pairs, and changePassphrase is set to true.
        List<AddressPair> addressPairs = hosts.stream()
                .map(host -> AddressPair.builder()
                        .hostAddress(host.getInnerIpAddress())
                        .sshPort(host.getSshPort())
                        .vpcId(host.getVpcId()).build())
                .collect(Collectors.toList());
        property.setAddressPairs(addressPairs);
        property.setType(sshSecret.getType());
        property.setUsername(sshSecret.getUsername());
        property.setPassphrase(sshSecret.getPassphrase());
        property.setChangePassphrase(true);
        request.setBatchSshValidateProperty(property);
        return credentialService.validateCredential(request);
    }

    private List<Host> getNotExistHosts(List<Host> hostList) {
        List<Host> notExistHosts = Lists.newArrayList();

        for (Host host : hostList) {
            VpcService vpcService = Beans.vpcService();
            HostService hostService = Beans.hostService();

            // A host whose VPC id matches no VPC is marked missing without any host lookup.
            Vpc vpc = vpcService.getVpcById(host.getVpcId()).orElse(null);
            if (null == vpc) {
                notExistHosts.add(host);
                continue;
            }
            String ipAddress = host.getInnerIpAddress();
            Integer sshPort = host.getSshPort();

            Host savedHost = hostService.findByVpcIdAndInnerIpAddressAndSshPort(
                    vpc.getId(), ipAddress, host.getSshPort());

            // The host is looked up by VPC name, IP and port; this result replaces the previous
            // one, and no match marks the host missing.
            savedHost = hostService.findByVpcAndIpAddressAndSshPort(
                    vpc.getName(), ipAddress, sshPort).orElse(null);
            if (null == savedHost) {
                notExistHosts.add(host);
            }

        }
        return notExistHosts;
    }

    /**
     * One entry of the validationInfo JSON. The message is filled only from connection details, so
     * entries for missing hosts carry none.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class HostCheckResult {
        Long vpcId;

        Long hostId;

        String innerIpAddress;

        Integer sshPort;

        ConnectionResult connectionResult;

        String message;
    }

}
