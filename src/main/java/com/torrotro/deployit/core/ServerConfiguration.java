/*
 * Spring configuration that scans the com.torrotro and ai.digital packages, loads
 * application.properties, imports RepositoryResource and turns on class-based AspectJ proxies,
 * which @Aspect beans such as WorkdirHolder need.
 */
package com.torrotro.deployit.core;

import com.torrotro.deployit.core.rest.api.*;

import org.springframework.context.annotation.*;

@Configuration
@ComponentScan({"com.torrotro", "ai.digital"})
@EnableAspectJAutoProxy(proxyTargetClass = true)
@PropertySource("classpath:application.properties")
@Import(RepositoryResource.class)
public class ServerConfiguration {
}
