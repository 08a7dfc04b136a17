/*
 * Starts the Spring Boot application, scanning every package under com.valdetra for components and
 * loading extra settings from policy-plugins.properties on the classpath.
 */
package com.valdetra.plugin.policy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication(scanBasePackages = "com.valdetra")
@PropertySource({"classpath:policy-plugins.properties"})
public class PluginPolicyApplication {

    public static void main(String[] args) {
        SpringApplication.run(PluginPolicyApplication.class, args);
    }
}
