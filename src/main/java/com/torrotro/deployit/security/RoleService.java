/*
 * Tells whether the signed-in user holds the read-only-admin authority, by exact, case-sensitive
 * match against the roles that PermissionHelper reads from the security context.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.*;

import org.springframework.stereotype.*;

@Service
public class RoleService {
    public static final String READ_ONLY_ADMIN = "read-only-admin";

    public boolean isReadOnlyAdmin() {
        return PermissionHelper.roles().contains(READ_ONLY_ADMIN);
    }
}
