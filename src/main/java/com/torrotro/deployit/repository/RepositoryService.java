/*
 * In-memory repository keyed by path id in a sorted TreeMap, with artifact files copied under a
 * temporary directory. Reads hand out deep copies, and changes arrive as command events from the
 * application event publisher, so callers never hold the stored objects. Every method that touches
 * the map is synchronized or calls one that is. Created and copied entities get the next internal
 * id from a counter, while updates and moves keep the id they had.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.engine.spi.command.*;
import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.security.permission.*;
import com.torrotro.overthere.local.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.*;
import org.springframework.util.*;

@Service
public class RepositoryService {
    /**
     * TreeMap keeps ids sorted, so queries, subtrees and reference-id lookups run in id order.
     */
    private final TreeMap<String, BaseConfigurationItem> store = new TreeMap<>();
    /**
     * Each artifact's file is stored in a subdirectory named by its internal id.
     */
    private final File files;
    /**
     * Last internal id handed out; it is incremented before use, so the first one is 1.
     */
    private int lastInternalId;

    public RepositoryService() throws IOException {
        files = Files.createTempDirectory("repository").toFile();
    }

    public synchronized boolean exists(String id) {
        return store.containsKey(id);
    }

    public synchronized ConfigurationItem read(String id) {
        BaseConfigurationItem ci = store.get(id);
        if (ci == null) {
            throw new DeployitException("Repository entity [%s] not found", id);
        }
        // Returns a copy, so changing the result leaves the store untouched until an update
        // command arrives.
        return copy(ci);
    }

    /**
     * The extra arguments of this and the following overloads are ignored; each reads exactly like
     * read(id).
     */
    public ConfigurationItem read(String id, boolean useCache) {
        return read(id);
    }

    public ConfigurationItem read(String id, int depth) {
        return read(id);
    }

    public ConfigurationItem read(String id, int depth, WorkDir workDir, boolean useCache) {
        return read(id);
    }

    public ConfigurationItem read(String id, int depth, WorkDir workDir, boolean useCache, boolean decrypt) {
        return read(id);
    }

    public List<ConfigurationItem> read(List<String> ids, int depth, boolean useCache) {
        return ids.stream().map(this::read).toList();
    }

    public synchronized ConfigurationItem readByReferenceId(String referenceId) {
        // Reference ids are internal ids as text; the first match in id order wins, and no match
        // throws DeployitException.
        return store.values().stream().filter(ci -> referenceId.equals(String.valueOf(ci.get$internalId())))
                .findFirst().map(this::copy).orElseThrow(() -> new DeployitException("Repository entity with reference id [%s] not found", referenceId));
    }

    public synchronized List<BaseConfigurationItem> list(SearchParameters parameters) {
        Permission permission = parameters.getPermission();
        // Criteria filter first, then a per-item permission check when the parameters name a
        // permission; a null permission lets every match through.
        Stream<BaseConfigurationItem> found = store.values().stream().filter(parameters.getCriteria())
                .filter(ci -> permission == null || PermissionHelper.hasPermission(List.of(permission), List.of(ci.getId())).get(ci.getId()));
        // Paging comes after both filters and only when results per page is positive; page is
        // zero-based, so page 2 with 10 per page skips 20 and returns at most 10, while zero or
        // less returns every match.
        if (parameters.getResultsPerPage() > 0) {
            found = found.skip(parameters.getPage() * parameters.getResultsPerPage()).limit(parameters.getResultsPerPage());
        }
        return found.map(this::copy).toList();
    }

    public List<ConfigurationItemIdAndReferenceId> listWithReferenceId(SearchParameters parameters) {
        // Reference id is the internal id as text, the same form readByReferenceId searches for.
        return list(parameters).stream()
                .map(ci -> new ConfigurationItemIdAndReferenceId(ci.getId(), ci.getType(), String.valueOf(ci.get$internalId()))).toList();
    }

    @EventListener
    public synchronized void create(CreateCisCommand command) {
        // All ids are checked before anything is stored, so a failing batch leaves the store
        // unchanged, and the set lets a parent in the same batch count as existing. Duplicate ids
        // in one batch pass the check, and the last one stored wins.
        Set<String> ids = command.cis().stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        ids.forEach(id -> checkNew(id, ids));
        for (ConfigurationItem ci : command.cis()) {
            // Stored as a serialized clone, so the sender's object stays separate from the stored
            // one.
            BaseConfigurationItem created = SerializationUtils.clone((BaseConfigurationItem) ci);
            // Any internal id on the incoming item is replaced.
            created.set$internalId(++lastInternalId);
            put(created);
        }
    }

    @EventListener
    public synchronized void update(UpdateCiCommand command) {
        // The entry is replaced by id; its internal id comes from previous, not from the incoming
        // item.
        BaseConfigurationItem updated = SerializationUtils.clone((BaseConfigurationItem) command.updated());
        updated.set$internalId(command.previous().get$internalId());
        put(updated);
    }

    @EventListener
    public synchronized void move(MoveCiCommand command) {
        relocate(command.id(), command.targetId(), false);
    }

    @EventListener
    public synchronized void rename(RenameCiCommand command) {
        // Keeps the parent path and swaps the last segment, so renaming "Infrastructure/web1" to
        // "web2" moves it and its subtree to "Infrastructure/web2".
        relocate(command.id(), command.id().substring(0, command.id().lastIndexOf('/') + 1) + command.targetName(), false);
    }

    @EventListener
    public synchronized void copy(CopyCiCommand command) {
        relocate(command.id(), command.targetId(), true);
    }

    @EventListener
    public synchronized void delete(DeleteCiCommand command) {
        // The subtree is collected into a list before removal, so the map is not changed while it
        // is being iterated; an unknown id removes nothing.
        subtree(command.id()).forEach(store::remove);
    }

    @EventListener
    public synchronized void delete(DeleteCisCommand command) {
        command.ids().forEach(id -> subtree(id).forEach(store::remove));
    }

    private void checkNew(String id, Set<String> newIds) {
        // A new id must not be stored already and must have a slash after its first character, and
        // a parent that itself has a slash must be stored or be in newIds. A top-level parent such
        // as "Infrastructure" is not looked up, so "Infrastructure/web1" passes even when
        // Infrastructure is not stored, while "web1" fails with an empty parent.
        int slash = id.lastIndexOf('/');
        String parentId = id.substring(0, Math.max(slash, 0));
        if (store.containsKey(id)) {
            throw new DeployitException("Repository entity [%s] already exists", id);
        }
        if (slash <= 0 || parentId.contains("/") && !store.containsKey(parentId) && !newIds.contains(parentId)) {
            throw new DeployitException("Cannot create [%s] because its parent [%s] does not exist", id, parentId);
        }
    }

    private List<String> subtree(String id) {
        // Matching on the id plus a slash keeps "Infrastructure/web1" from also taking
        // "Infrastructure/web10".
        return store.keySet().stream().filter(key -> key.equals(id) || key.startsWith(id + "/")).toList();
    }

    private void relocate(String id, String targetId, boolean copy) {
        // Only the target id itself is checked, and an unknown source relocates nothing.
        checkNew(targetId, Set.of());
        for (String key : subtree(id)) {
            // Copy clones each entry and keeps the source; move removes it, so its internal id
            // carries over.
            BaseConfigurationItem ci = copy ? SerializationUtils.clone(store.get(key)) : store.remove(key);
            // The source prefix is replaced by the target, so moving "A/b" to "A/c" turns "A/b/d"
            // into "A/c/d".
            ci.setId(targetId + key.substring(id.length()));
            if (copy) {
                // With a new internal id, put then copies any artifact file into the copy's own
                // directory.
                ci.set$internalId(++lastInternalId);
            }
            put(ci);
        }
    }

    private void put(BaseConfigurationItem ci) {
        // Every store, moves included, stamps the current time as last modified.
        ci.set$lastModified(Calendar.getInstance());
        // An artifact's file is copied into the directory for its internal id, replacing a
        // same-named file, and the stored item is pointed at the copy; a failed copy throws
        // DeployitException before the item is stored.
        if (ci instanceof Artifact artifact && artifact.getFile() != null) {
            File stored = new File(files, ci.get$internalId() + "/" + artifact.getFile().getName());
            try {
                Files.createDirectories(stored.toPath().getParent());
                Files.copy(Path.of(artifact.getFile().getPath()), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new DeployitException("Could not store the file of [%s]: %s", ci.getId(), e.getMessage());
            }
            artifact.setFile(new LocalFile(stored));
        }
        store.put(ci.getId(), ci);
    }

    private BaseConfigurationItem copy(BaseConfigurationItem ci) {
        BaseConfigurationItem copy = SerializationUtils.clone(ci);
        // The secured item id is worked out on each read from the current store, as the internal
        // id of the entity that PermissionHelper names; it is null when none is named or that
        // entity is not stored.
        String securedId = PermissionHelper.getSecuredCiId(ci.getId());
        BaseConfigurationItem secured = securedId == null ? null : store.get(securedId);
        copy.set$securedCi(secured == null ? null : secured.get$internalId());
        return copy;
    }
}
