/*
 * Repository operations offered to clients: constructing, reading by id or reference id, paged
 * queries, candidate values for a reference property, create, update, move, copy, rename and a
 * secure-flag lookup. The query methods grow by version: V2 adds an id pattern, V3 adds property
 * filters, and V3Extended also returns reference ids. Create and update each come in single,
 * artifact-with-data and batch forms.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;

import java.util.*;

import org.joda.time.*;

public interface RepositoryService {
    ConfigurationItem construct(Type type);
    ConfigurationItem read(String id);
    ConfigurationItem readByReferenceId(String referenceId);
    List<ConfigurationItem> read(List<String> ids);
    /**
     * Date bounds here are Joda-Time DateTime values, while the search parameter factory takes
     * Calendar.
     */
    List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage);
    List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage);
    List<ConfigurationItemId> queryV3(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage, ConfigurationItemProperties properties);
    List<ConfigurationItemIdAndReferenceId> queryV3Extended(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage, ConfigurationItemProperties properties);
    List<ConfigurationItemId> candidateValues(String propertyName, String namePattern, String idPattern, long page, long resultPerPage, ConfigurationItem ci);
    ConfigurationItem create(String id, ConfigurationItem ci);
    ConfigurationItem create(String id, ArtifactAndData aad);
    List<ConfigurationItem> create(List<ConfigurationItem> cis);
    ConfigurationItem update(String id, ConfigurationItem ci);
    ConfigurationItem update(String id, ArtifactAndData aad);
    List<ConfigurationItem> update(List<ConfigurationItem> cis);
    ConfigurationItem move(String id, String targetId);
    ConfigurationItem copy(String id, String targetId);
    ConfigurationItem rename(String id, String targetName);
    /**
     * Boxed Boolean, so an implementation may return null as well as true or false.
     */
    Boolean isSecure(String id);
}
