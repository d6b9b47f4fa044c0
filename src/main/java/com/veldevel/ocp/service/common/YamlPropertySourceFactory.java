/*
 * Loads a YAML resource into Properties and wraps them as a PropertiesPropertySource.
 */
package com.veldevel.ocp.service.common;

import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Lets @PropertySource read a YAML file; nested keys become dotted property names.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) {
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(resource.getResource());
        // Parses the whole resource; nested YAML keys come out as dotted names and list items as
        // indexed ones, such as a[0].
        Properties properties = factory.getObject();
        // When @PropertySource gives no name, the resource description is used as the source name.
        String sourceName = name != null ? name : resource.getResource().getDescription();
        return new PropertiesPropertySource(sourceName, properties);
    }
}
