package com.veldevel.ocp.core.util.jpa;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Licence options as a comma-separated list of option names, the form a licence reports them
 * in. Names that are not an ObLicenseOption are dropped.
 */
@Converter
public class ObLicenseOptionConverter implements AttributeConverter<List<ObLicenseOption>, String> {

    @Override
    public String convertToDatabaseColumn(List<ObLicenseOption> options) {
        if (options == null) {
            return null;
        }
        return options.stream().map(ObLicenseOption::name).collect(Collectors.joining(","));
    }

    @Override
    public List<ObLicenseOption> convertToEntityAttribute(String value) {
        if (StringUtils.isBlank(value)) {
            return List.of();
        }
        return Arrays.stream(value.split(","))
                .map(name -> EnumUtils.getEnum(ObLicenseOption.class, name.trim()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
