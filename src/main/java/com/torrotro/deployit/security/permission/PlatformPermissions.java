/*
 * Holds the shared permission instances; because matching is by identity, grants and checks must
 * use these very objects.
 */
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {
    public static final Permission READ = new Permission("read");
    public static final Permission EDIT_REPO = new Permission("repo#edit");
}
