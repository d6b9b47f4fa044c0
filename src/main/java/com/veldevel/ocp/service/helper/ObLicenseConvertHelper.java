/*
 * Turns license data read from a cluster into the API view. mapLicenseToInfo first builds a
 * metadata entity from the SDK license with buildObLicenseInfoEntity, then convertToDto expands
 * that entity into one named key/value item per license field. Each item's value comes from
 * getValueByItem and its display name from the item's i18n key, and createObLicenseItem packs key,
 * name and value into an ObLicenseItem. The entity built on the mapLicenseToInfo path is never
 * stored, so id and import time in that result are only what a fresh entity holds.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseInfoItem;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.jpa.ObLicenseOptionConverter;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;
import com.veldevel.ocp.obops.cluster.model.ObLicenseItem;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObLicense;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class ObLicenseConvertHelper {

    public static ObLicenseInfo convertToDto(ObLicenseInfoEntity entity) {
        // An absent entity gives null rather than an empty info object, so callers must check the
        // result.
        if (ObjectUtils.isEmpty(entity)) {
            return null;
        }

        // The method is static, so the i18n service is looked up in the bean container on each
        // call, which needs a running application context.
        I18nService i18nService = BeanUtils.getBean(I18nService.class);

        // Items come out in the enum's declaration order; UNKNOWN is dropped because
        // getValueByItem has no case for it and would throw IllegalArgumentException.
        List<ObLicenseItem> obLicenseItems = Arrays.stream(ObLicenseInfoItem.values()).
                filter(item -> item != ObLicenseInfoItem.UNKNOWN)
                .map(item -> createObLicenseItem(item.getFieldName(), i18nService.i18n(item.getI18nKey()),
                        getValueByItem(item, entity)))
                .collect(Collectors.toList());

        return ObLicenseInfo.builder()
                .id(entity.getId())
                .importTime(entity.getImportTime())
                .obLicenseItems(obLicenseItems)
                .build();
    }

    /**
     * Copies the plain fields one to one; obLicense is dereferenced without a check, so it must
     * not be null, which mapLicenseToInfo ensures before calling.
     */
    public static ObLicenseInfoEntity buildObLicenseInfoEntity(Long clusterId, ObLicense obLicense) {
        ObLicenseInfoEntity obLicenseInfoEntity = new ObLicenseInfoEntity();

        obLicenseInfoEntity.setClusterId(clusterId);
        obLicenseInfoEntity.setLicenseId(obLicense.getLicenseId());
        obLicenseInfoEntity.setLicenseCode(obLicense.getLicenseCode());
        obLicenseInfoEntity.setEndUser(obLicense.getEndUser());
        obLicenseInfoEntity.setLicenseType(obLicense.getLicenseType());
        obLicenseInfoEntity.setProductType(obLicense.getProductType());
        obLicenseInfoEntity.setIssuanceDate(obLicense.getIssuanceDate());
        obLicenseInfoEntity.setActivationTime(obLicense.getActivationTime());
        obLicenseInfoEntity.setExpiredTime(obLicense.getExpiredTime());
        obLicenseInfoEntity.setNodeNum(obLicense.getNodeNum());
        // Trial licenses skip option parsing and get the single UNLIMITED option. The match is
        // exact and case-sensitive, so "trial" would go down the parsing path.
        if ("Trial".equals(obLicense.getLicenseType())) {
            obLicenseInfoEntity.setOptions(Collections.singletonList(ObLicenseOption.UNLIMITED));
            return obLicenseInfoEntity;
        }

        // Non-trial options are decoded by the same converter that maps the options column, so the
        // entity holds a parsed option list.
        ObLicenseOptionConverter converter = new ObLicenseOptionConverter();
        List<ObLicenseOption> obLicenseOptions = converter.convertToEntityAttribute(obLicense.getOptions());
        obLicenseInfoEntity.setOptions(obLicenseOptions);

        return obLicenseInfoEntity;
    }

    /**
     * Each supported item maps to exactly one entity getter; an enum constant without a case here
     * makes convertToDto throw for it unless it is filtered out there.
     */
    public static Object getValueByItem(ObLicenseInfoItem item, ObLicenseInfoEntity entity) {
        switch (item) {
            case CLUSTER_ID:
                return entity.getClusterId();
            case LICENSE_ID:
                return entity.getLicenseId();
            case END_USER:
                return entity.getEndUser();
            case LICENSE_CODE:
                return entity.getLicenseCode();
            case LICENSE_TYPE:
                return entity.getLicenseType();
            case PRODUCT_TYPE:
                return entity.getProductType();
            case ISSUANCE_DATE:
                return entity.getIssuanceDate();
            case ACTIVATION_TIME:
                return entity.getActivationTime();
            case EXPIRED_TIME:
                return entity.getExpiredTime();
            case OPTIONS:
                return entity.getOptions();
            case NODE_NUM:
                return entity.getNodeNum();
            default:
                throw new IllegalArgumentException("Unsupported license item type: " + item);
        }
    }

    public static ObLicenseItem createObLicenseItem(String key, String name, Object value) {
        ObLicenseItem item = new ObLicenseItem();
        item.setKey(key);
        item.setName(name);
        item.setValue(value);
        return item;
    }

    /**
     * Null or empty input gives null; otherwise the license becomes an entity and then the API
     * view, and nothing here writes to the metadata store.
     */
    public static ObLicenseInfo mapLicenseToInfo(Long clusterId, ObLicense licenseDetail) {
        if (ObjectUtils.isEmpty(licenseDetail)) {
            return null;
        }
        ObLicenseInfoEntity obLicenseInfoEntity = buildObLicenseInfoEntity(clusterId, licenseDetail);
        return convertToDto(obLicenseInfoEntity);
    }

}
