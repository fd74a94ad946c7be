/*
 * Keeps a process-wide, in-memory grant table that maps a CI id to roles and each role to its
 * permissions. grant only adds to it, and nothing in this class removes entries. hasPermission
 * reads the current thread's authorities from Spring Security. For each id it judges access only
 * at the nearest ancestor that has any grant, so a deeper grant shadows the ones above it.
 */
package com.torrotro.deployit.security.permission;

import java.util.*;
import java.util.concurrent.*;

import org.springframework.security.core.*;
import org.springframework.security.core.authority.*;
import org.springframework.security.core.context.*;

public class PermissionHelper {
    private static final Map<String, Map<String, Set<Permission>>> grants = new ConcurrentHashMap<>();

    public static void grant(String role, String id, Permission... permissions) {
        // Repeated grants for the same role and id merge into one set; a null among the
        // permissions makes List.of throw.
        grants.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).computeIfAbsent(role, k -> ConcurrentHashMap.newKeySet()).addAll(List.of(permissions));
    }

    public static String getSecuredCiId(String id) {
        // Strips one "/segment" per step: "Infrastructure/h/i" tries "Infrastructure/h/i", then
        // "Infrastructure/h", then "Infrastructure". It returns null once an id without '/' has no
        // grant.
        for (String current = id; ; current = current.substring(0, current.lastIndexOf('/'))) {
            if (grants.containsKey(current)) return current;
            if (current.indexOf('/') < 0) return null;
        }
    }

    public static Map<String, Boolean> hasPermission(List<Permission> permissions, List<String> ids) {
        Set<String> roles = roles();
        Map<String, Boolean> result = new HashMap<>();
        for (String id : ids) {
            String securedId = getSecuredCiId(id);
            // True when any of the user's roles has at least one of the given permissions at that
            // secured id. With no secured ancestor, or with no roles, the answer is false.
            // Duplicate ids collapse into one key.
            result.put(id, securedId != null && grants.get(securedId).entrySet().stream()
                    .anyMatch(grant -> roles.contains(grant.getKey()) && !Collections.disjoint(grant.getValue(), permissions)));
        }
        return result;
    }

    public static Set<String> roles() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Without an authentication the result is an empty set, so hasPermission then denies every
        // id.
        return authentication == null ? Set.of() : AuthorityUtils.authorityListToSet(authentication.getAuthorities());
    }
}
