package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.metadb.repo.parameter.ObParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.parameter.ObParameterInfoRepository;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Parameters of database clusters and what the metadb knows of them.
 */
@Service
public class ObParameterService {

    @Autowired
    private ObParameterInfoRepository obParameterInfoRepository;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * The parameter as the given server version has it, in the given scope; empty when unknown. Of
     * several entries the one with the highest minimum version not above the server version wins.
     */
    public Optional<ObParameterInfoEntity> getParameterInfo(String name, ObParameterScope scope, String obVersion) {
        return obParameterInfoRepository.findByNameAndScope(name, scope).stream()
                .filter(info -> appliesTo(info, obVersion))
                .max(Comparator.comparing(info -> new Version(info.getMinVersion() == null ? "0" : info.getMinVersion())));
    }

    static boolean appliesTo(ObParameterInfoEntity info, String obVersion) {
        return info.getMinVersion() == null || obVersion == null
                || new Version(obVersion).compareTo(new Version(info.getMinVersion())) >= 0;
    }

    public Optional<ObParameterValue> getClusterParameter(Long clusterId, String name) {
        return getClusterParameter(systemObOperatorFactory.createObOperator(clusterId).parameter(), name);
    }

    /**
     * A hidden parameter is looked up when no visible one has the name; empty when neither does.
     */
    public Optional<ObParameterValue> getClusterParameter(ParameterOperator operator, String name) {
        List<ObParameter> parameters = operator.getClusterParameter(name);
        if (parameters.isEmpty()) {
            parameters = operator.getHiddenClusterParameter(name);
        }
        if (parameters.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ObParameterValue(name,
                parameters.stream().map(ObParameter::getValue).distinct().toList()));
    }

    public void setClusterParameters(Long clusterId, Map<String, String> parameters) {
        ParameterOperator operator = systemObOperatorFactory.createObOperator(clusterId).parameter();
        parameters.forEach(operator::setClusterParameter);
    }
}
