/*
 * Holds the rate-limited resources bound from the rate-limit section of a classpath YAML file and
 * looks them up by URL or name. Spring binds the list first. afterPropertiesSet then rejects a
 * configuration with no resource named global, which stops context start-up.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.service.common.YamlPropertySourceFactory;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitResource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Data
@Component
@PropertySource(value = "classpath:/ratelimit/rate_limit_config.yml", factory = YamlPropertySourceFactory.class)
@ConfigurationProperties(prefix = "rate-limit", ignoreInvalidFields = true)
public class RateLimitResourceHolder implements InitializingBean {
    @Autowired
    I18nService i18nService;

    public static final String GLOBAL = "global";

    private List<RateLimitResource> resources;

    /**
     * Matching is by substring: a resource applies when the URL contains any of its patterns, so
     * several resources can match. Resources without patterns never match.
     */
    public List<RateLimitResource> match(String url) {
        return resources.stream()
                .filter(rateLimitResource -> rateLimitResource.getUrlPatterns() != null)
                .filter(rateLimitResource -> rateLimitResource.getUrlPatterns().stream().anyMatch(url::contains))
                .collect(Collectors.toList());
    }

    public boolean containsResource(String resourceName) {
        return resources.stream().anyMatch(rateLimitResource -> resourceName.equals(rateLimitResource.getName()));
    }

    @Override
    public void afterPropertiesSet() {
        checkGlobalExist();
    }

    private void checkGlobalExist() {
        if (resources == null || !containsResource(GLOBAL)) {
            throw new IllegalArgumentException("Lacking configuration of global resource.");
        }
    }

    /**
     * Each call rewrites every resource's title in place from its title key through I18nService.
     * match and containsResource read the field directly, so they do not set titles.
     */
    public List<RateLimitResource> getResources() {
        resources.forEach(resource -> {
            resource.setTitle(i18nService.i18n(resource.getTitleKey()));
        });
        return resources;
    }

}
