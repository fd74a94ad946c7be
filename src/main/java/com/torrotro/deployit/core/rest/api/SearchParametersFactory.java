/*
 * Builds repository search parameters as an in-memory predicate over configuration items, adding
 * one AND condition for each non-null filter and passing paging along unchanged. The
 * candidate-values variant searches for items of the type that a named property refers to, with
 * only the name and id patterns applied.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.repository.*;

import java.util.*;
import java.util.function.*;
import java.util.regex.*;

public class SearchParametersFactory {
    public static SearchParameters createSearchParams(Type type, long page, long resultPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar lastModifiedBefore, Calendar lastModifiedAfter, int depth) {
        return createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern, lastModifiedBefore, lastModifiedAfter, depth, null);
    }

    public static SearchParameters createSearchParams(Type type, long page, long resultPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar lastModifiedBefore, Calendar lastModifiedAfter, int depth, ConfigurationItemProperties properties) {
        // A null type matches every item; otherwise types must be equal by name, so a subclass of
        // the requested type does not match.
        Predicate<BaseConfigurationItem> criteria = ci -> type == null || type.equals(ci.getType());
        // Direct children only: for parent "Infrastructure", "Infrastructure/web1" matches,
        // because the id equals parent, slash and its last segment, but "Infrastructure/a/web1"
        // does not.
        if (parent != null) criteria = criteria.and(ci -> ci.getId().equals(parent + "/" + name(ci.getId())));
        // Any depth below the ancestor matches, but the ancestor itself does not, since a slash
        // must follow it.
        if (ancestor != null) criteria = criteria.and(ci -> ci.getId().startsWith(ancestor + "/"));
        // The name pattern is matched against the last path segment only, while the id pattern
        // below is matched against the full id.
        if (namePattern != null) criteria = criteria.and(ci -> like(namePattern, name(ci.getId())));
        if (idPattern != null) criteria = criteria.and(ci -> like(idPattern, ci.getId()));
        // Both date bounds are strict, so an item modified exactly at the bound is excluded.
        if (lastModifiedBefore != null) criteria = criteria.and(ci -> ci.get$lastModified().before(lastModifiedBefore));
        if (lastModifiedAfter != null) criteria = criteria.and(ci -> ci.get$lastModified().after(lastModifiedAfter));
        if (properties != null) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                // Each entry adds its own condition: the item's type must have a property of that
                // name, and the String.valueOf text of its value must equal the given string, so a
                // null value matches only "null".
                criteria = criteria.and(ci -> {
                    PropertyDescriptor descriptor = ci.getType().getDescriptor().getPropertyDescriptor(property.getKey());
                    return descriptor != null && property.getValue().equals(String.valueOf(descriptor.get(ci)));
                });
            }
        }
        return new SearchParameters(criteria, page, resultPerPage);
    }

    public static SearchParameters createSearchParamsForCandidateValues(String propertyName, String namePattern, String idPattern, long page, long resultPerPage, ConfigurationItem ci) {
        // The search type is the referenced type of the named property on ci; parent, ancestor,
        // dates and property filters are all left unset.
        Type referencedType = ci.getType().getDescriptor().getPropertyDescriptor(propertyName).getReferencedType();
        return createSearchParams(referencedType, page, resultPerPage, null, null, namePattern, idPattern, null, null, 0);
    }

    private static String name(String id) {
        // An id without a slash gives lastIndexOf -1, so the whole id is returned as the name.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    // SQL LIKE: % matches any text, _ any one character
    private static boolean like(String pattern, String value) {
        // The whole pattern is quoted, then each % and _ ends the quote, inserts .* or . and
        // reopens it; "web_%" becomes \Qweb\E.\Q\E.*\Q\E, which matches "web1" and "web12" but not
        // "web", since matches needs the full value.
        return value.matches(Pattern.quote(pattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
    }
}
