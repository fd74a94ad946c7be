/*
 * Shared steps for repository writes: validation, publishing create and update commands as Spring
 * application events, re-reading results, and checks that compare an item with its stored version.
 * With Spring's default synchronous event delivery, the repository's listeners apply each command
 * before publishEvent returns, so reloadEntities then sees the stored state.
 */
package com.torrotro.deployit.core.sql;

import com.torrotro.deployit.engine.spi.command.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.deployit.repository.*;
import com.torrotro.deployit.security.permission.*;
import com.torrotro.deployit.service.validation.*;

import java.util.*;

import org.springframework.context.*;
import org.springframework.stereotype.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static java.util.stream.Collectors.toSet;

@Component
public class RepositoryHelper {
    private final ApplicationEventPublisher publisher;
    private final RepositoryService repositoryService;
    private final Validator validator;

    public RepositoryHelper(ApplicationEventPublisher publisher, RepositoryService repositoryService, Validator validator) {
        this.publisher = publisher;
        this.repositoryService = repositoryService;
        this.validator = validator;
    }

    public void publishCommand(RepositoryBaseCommand command) {
        publisher.publishEvent(command);
    }

    /**
     * Reads every item again by id, so callers get stored copies with internal ids and
     * last-modified times set; an id not stored throws DeployitException.
     */
    public List<ConfigurationItem> reloadEntities(List<ConfigurationItem> cis) {
        return cis.stream().map(ci -> repositoryService.read(ci.getId())).toList();
    }

    /**
     * Adds to ids every referenced item the current user cannot read, skipping containment
     * properties, references already present in previous, and ids in newIds that are being created
     * in the same request.
     */
    public void checkReadAccessOnRelations(ConfigurationItem previous, ConfigurationItem ci, List<String> ids, Set<String> newIds) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getReferencedType() == null || property.isAsContainment()) continue;
            Set<String> referenced = referencedIds(property, ci);
            // With a null previous every reference counts as new; otherwise only references added
            // since the stored version are checked.
            if (previous != null) referenced.removeAll(referencedIds(property, previous));
            referenced.removeAll(newIds);
            // Unreadable ids are appended to the caller's list, which this method fills instead of
            // returning a result.
            PermissionHelper.hasPermission(Permission.getReadPermissions(), new ArrayList<>(referenced)).forEach((id, readable) -> {
                if (!readable) ids.add(id);
            });
        }
    }

    private static Set<String> referencedIds(PropertyDescriptor property, ConfigurationItem ci) {
        Object value = property.get(ci);
        // A collection property yields its elements, null yields none and a single reference
        // yields itself; each element is cast to a configuration item.
        Collection<?> references = value instanceof Collection<?> collection ? collection : value == null ? List.of() : List.of(value);
        return references.stream().map(reference -> ((ConfigurationItem) reference).getId()).collect(toSet());
    }

    public boolean isFileUriNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
        // True unless both are source artifacts with different file URIs; if either is not a
        // source artifact, the URI counts as unchanged, and two null URIs are equal.
        return !(ci instanceof SourceArtifact artifact && previous instanceof SourceArtifact stored) || Objects.equals(artifact.getFileUri(), stored.getFileUri());
    }

    public void checkIfConvertibleType(ConfigurationItem ci, ConfigurationItem previous) {
        // Types compare by name, so any change of type fails with IllegalArgumentException.
        checkArgument(ci.getType().equals(previous.getType()), "Cannot change the type of [%s] from [%s] to [%s]", ci.getId(), previous.getType(), ci.getType());
    }

    public void checkIfUpdatedReadonlyProperty(ConfigurationItem ci, ConfigurationItem previous) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Only read-only properties are compared, with two nulls counted as equal; the first
            // changed one throws.
            checkArgument(!property.isReadonly() || Objects.equals(property.get(ci), property.get(previous)), "Property [%s] of [%s] is read-only", property.getName(), ci.getId());
        }
    }

    public List<ConfigurationItem> createOrUpdateAndReloadCis(List<ConfigurationItem> cis, Optional<Set<String>> existingIds) {
        // Validation runs first, before any command is published.
        validator.validateCis(cis);
        // existingIds must hold a value: orElseThrow throws NoSuchElementException when it is
        // empty, but only once there is at least one item to filter.
        List<ConfigurationItem> created = cis.stream().filter(ci -> !existingIds.orElseThrow().contains(ci.getId())).toList();
        // All new items go into one create command, so a child can be created alongside its parent
        // in the same batch.
        if (!created.isEmpty()) publishCommand(new CreateCisCommand(created));
        // Every other item is an update, paired with its currently stored version, read before the
        // command is published, as previous.
        cis.stream().filter(ci -> !created.contains(ci)).forEach(ci -> publishCommand(new UpdateCiCommand(repositoryService.read(ci.getId(), false), ci)));
        return reloadEntities(cis);
    }
}
