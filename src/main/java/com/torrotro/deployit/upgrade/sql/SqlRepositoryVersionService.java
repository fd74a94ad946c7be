/*
 * Looks up "<component>.version" in the Spring Environment, so component "repo" reads
 * "repo.version". It returns null rather than a Version when that property is not set.
 */
package com.torrotro.deployit.upgrade.sql;

import com.torrotro.deployit.server.api.upgrade.*;

import org.springframework.core.env.*;
import org.springframework.stereotype.*;

@Service
public class SqlRepositoryVersionService {
    private final Environment environment;

    public SqlRepositoryVersionService(Environment environment) {
        this.environment = environment;
    }

    public Version readVersionOfComponent(String component) {
        String version = environment.getProperty(component + ".version");
        return version == null ? null : new Version(version);
    }
}
