/*
 * Base for resources that check a permission on one entity id, asking PermissionHelper for a
 * per-id answer and turning a refusal into PermissionDeniedException.
 */
package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.*;
import com.torrotro.deployit.security.permission.*;

import java.util.*;

public abstract class AbstractSecuredResource {
    protected boolean hasPermission(Permission permission, String id) {
        // The helper answers for lists of permissions and ids; this one id's answer is looked up
        // in the returned map by the same id.
        return PermissionHelper.hasPermission(List.of(permission), List.of(id)).get(id);
    }

    protected void checkPermission(Permission permission, String id) {
        if (!hasPermission(permission, id)) {
            throw new PermissionDeniedException("Permission %s is not granted on [%s]", permission.getPermissionName(), id);
        }
    }

    protected void checkReadPermission(String id) {
        checkPermission(PlatformPermissions.READ, id);
    }
}
