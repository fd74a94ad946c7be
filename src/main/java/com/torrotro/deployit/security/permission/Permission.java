/*
 * Names a permission and, through its handler, stamps itself onto SearchParameters. Permission
 * does not override equals, so sets and lists compare instances by identity: a new
 * Permission("read") does not match PlatformPermissions.READ.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.repository.*;

import java.util.*;

public class Permission {
    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    /**
     * Returns an immutable one-item list holding the shared READ instance.
     */
    public static List<Permission> getReadPermissions() {
        return List.of(PlatformPermissions.READ);
    }

    public String getPermissionName() {
        return permissionName;
    }

    public Handler getPermissionHandler() {
        return searchParameters -> searchParameters.setPermission(this);
    }

    public interface Handler {
        void applyPermission(SearchParameters searchParameters);
    }
}
