/*
 * Starts the Spring Boot application. Component scanning and JPA repositories cover only
 * com.veldevel.ocp, and @EnableScheduling is what lets scheduled methods such as
 * AlarmTargetService.refresh run on their timers.
 */
package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.veldevel.ocp")
@EnableScheduling
@EnableAsync
@EnableJpaRepositories(basePackages = "com.veldevel.ocp")
public class OcpApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpApplication.class, args);
    }
}
