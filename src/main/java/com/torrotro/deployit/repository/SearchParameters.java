/*
 * Carries one repository search: a predicate over configuration items, a page and a page size
 * fixed at construction, and one permission added afterwards. Nothing here checks the page or page
 * size values.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.security.permission.*;

import java.util.function.*;

public class SearchParameters {
    private final Predicate<BaseConfigurationItem> criteria;
    private final long page;
    private final long resultsPerPage;
    /**
     * Null until set; Permission's handler writes it, and a later call replaces the earlier one,
     * so only one permission is held.
     */
    private Permission permission;

    public SearchParameters(Predicate<BaseConfigurationItem> criteria, long page, long resultsPerPage) {
        this.criteria = criteria;
        this.page = page;
        this.resultsPerPage = resultsPerPage;
    }

    public Predicate<BaseConfigurationItem> getCriteria() {
        return criteria;
    }

    public long getPage() {
        return page;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }
}
