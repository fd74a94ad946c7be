/*
 * Exposes repository operations on configuration items to REST clients: it checks permissions,
 * validates, then turns each change into a repository command published through RepositoryHelper
 * and rereads the stored result. Reads and searches go to the repository service, with search
 * parameters narrowed to readable items unless the caller is a read-only admin. Artifact uploads
 * first stream their data into a file in the call's work directory, attach that file to the
 * artifact, run the normal create or update path, then delete the file. Creation expands each item
 * into its nested children via CiCollector, so a single command carries the whole tree.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.configuration.central.deploy.ClientProperties;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.checksum.ChecksumAlgorithmProvider;
import com.torrotro.deployit.core.defaults.CiDefaultEntityPropertiesProcessor;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.sql.RepositoryHelper;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemIdAndReferenceId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.io.ArtifactFileUtils;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.ArchiveArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.service.externalproperties.validation.ExternalPropertiesValidatorChain;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.io.StreamerFactory;
import com.torrotro.xldeploy.packager.placeholders.SourceArtifactScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.core.rest.api.SearchParametersFactory.createSearchParams;
import static com.torrotro.deployit.core.rest.api.SearchParametersFactory.createSearchParamsForCandidateValues;
import static com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry.getDescriptor;
import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO;
import static java.util.Collections.emptySet;
import static java.util.Collections.singletonList;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Mutating methods check EDIT_REPO before doing anything else, and every create, update, move,
 * copy, rename and delete is carried out by publishing a command rather than by writing to the
 * repository service directly.
 */
public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);

    private final RoleService roleService;
    private final com.torrotro.deployit.repository.RepositoryService repositoryService;
    private final SqlRepositoryVersionService sqlRepositoryVersionService;
    private final Validator validator;
    private final ExternalPropertiesValidatorChain externalPropertiesValidatorChain;
    private final RepositoryHelper repositoryHelper;
    private final CiDefaultEntityPropertiesProcessor ciDefaultEntityPropertiesProcessor;
    private final SourceArtifactScanner sourceArtifactScanner;

    /**
     * Component name whose recorded version is read in updateInternal to build the version part of
     * the file-URI error message.
     */
    private final String COMPONENT_DEPLOYIT = "deployit";

    /**
     * Field-injected, unlike the constructor-supplied collaborators; it supplies the buffer size
     * used when copying uploaded artifact data.
     */
    @Autowired
    private ClientProperties clientProperties;

    /**
     * Field-injected; used only to accept uploaded folder and archive artifacts whose file name
     * carries a known archive extension.
     */
    @Autowired
    private StreamerFactory streamerFactory;

    private final ChecksumAlgorithmProvider checksumAlgorithmProvider;

    public RepositoryResource(com.torrotro.deployit.repository.RepositoryService repositoryService,
                              RoleService roleService,
                              Validator validator,
                              SqlRepositoryVersionService sqlRepositoryVersionService,
                              SourceArtifactScanner sourceArtifactScanner,
                              RepositoryHelper repositoryHelper,
                              CiDefaultEntityPropertiesProcessor ciDefaultEntityPropertiesProcessor,
                              ExternalPropertiesValidatorChain externalPropertiesValidatorChain,
                              ChecksumAlgorithmProvider checksumAlgorithmProvider) {
        this.roleService = roleService;
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.sqlRepositoryVersionService = sqlRepositoryVersionService;
        this.sourceArtifactScanner = sourceArtifactScanner;
        this.repositoryHelper = repositoryHelper;
        this.ciDefaultEntityPropertiesProcessor = ciDefaultEntityPropertiesProcessor;
        this.externalPropertiesValidatorChain = externalPropertiesValidatorChain;
        this.checksumAlgorithmProvider = checksumAlgorithmProvider;
    }

    @Override
    public ConfigurationItem construct(Type type) {
        // Builds a fresh instance from the type's descriptor and fills in default entities;
        // nothing is stored and no permission is checked.
        ConfigurationItem item = getDescriptor(type).newInstance("");
        ciDefaultEntityPropertiesProcessor.fillDefaultEntities(item);
        return item;
    }

    @Override
    public ConfigurationItem read(String id) {
        // The permission check runs before the repository read, so a caller without read rights
        // fails before any data is loaded.
        checkReadPermission(id);
        return repositoryService.read(id, 1, null, true, false);
    }

    @Override
    public ConfigurationItem readByReferenceId(String referenceId) {
        // Resolves the reference id to a stored item, then goes back through read(id) so the same
        // read-permission check applies to the resolved id.
        return read(repositoryService.readByReferenceId(referenceId).getId());
    }

    @Override
    public List<ConfigurationItem> read(List<String> ids) {
        // Looks up read permission for all ids in one call, instead of making one permission query
        // per id.
        Map<String, Boolean> permissionsMap = PermissionHelper.hasPermission(Permission.getReadPermissions(), ids);
        // An id absent from the map counts as unreadable, and containsKey guards the unboxing of a
        // missing entry; a read-only admin may read every id regardless of the map.
        Predicate<String> canRead = input -> (permissionsMap.containsKey(input) && permissionsMap.get(input)) || roleService.isReadOnlyAdmin();
        // Unreadable ids are dropped silently, so the returned list can be shorter than the input
        // list without raising any error.
        List<String> idsToRead = ids.stream().filter(canRead).collect(Collectors.toList());
        return repositoryService.read(idsToRead, 1, true);
    }

    @Override
    public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter,
                                       long page, long resultPerPage) {
        // The older query is queryV2 with no id pattern.
        return queryV2(type, parent, ancestor, namePattern, null, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern,
                                             String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter,
                                             long page, long resultPerPage) {
        // Null date bounds stay null, so an omitted bound adds no date filter; the other bounds
        // are converted to GregorianCalendar for the search parameters.
        return list(createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern,
                (lastModifiedBefore != null) ? lastModifiedBefore.toGregorianCalendar() : null,
                (lastModifiedAfter != null) ? lastModifiedAfter.toGregorianCalendar() : null, 0));
    }

    @Override
    public List<ConfigurationItemId> queryV3(Type type, String parent, String ancestor, String namePattern,
                                             String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter,
                                             long page, long resultPerPage, ConfigurationItemProperties properties) {
        // Same as queryV2, but also passes the property filter through to the search parameters.
        return list(createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern,
                (lastModifiedBefore != null) ? lastModifiedBefore.toGregorianCalendar() : null,
                (lastModifiedAfter != null) ? lastModifiedAfter.toGregorianCalendar() : null, 0, properties));
    }

    @Override
    public List<ConfigurationItemIdAndReferenceId> queryV3Extended(Type type, String parent, String ancestor, String namePattern,
                                                                   String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter,
                                                                   long page, long resultPerPage, ConfigurationItemProperties properties) {
        // Builds the same search as queryV3 but returns each match with its reference id alongside
        // its id.
        return listWithReferenceId(createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern,
                (lastModifiedBefore != null) ? lastModifiedBefore.toGregorianCalendar() : null,
                (lastModifiedAfter != null) ? lastModifiedAfter.toGregorianCalendar() : null, 0, properties));
    }

    @Override
    public List<ConfigurationItemId> candidateValues(String propertyName, String namePattern, String idPattern, long page, long resultPerPage, ConfigurationItem ci) {
        // Search parameters are derived from the named property of the given item, so the
        // candidates come from whatever that property may reference.
        return list(createSearchParamsForCandidateValues(propertyName, namePattern, idPattern, page, resultPerPage, ci));
    }

    private List<ConfigurationItemId> list(SearchParameters searchParams) {
        // For anyone but a read-only admin, the READ permission handler adds its restriction to
        // searchParams in place, so only readable items come back.
        if (!roleService.isReadOnlyAdmin()) {
            PlatformPermissions.READ.getPermissionHandler().applyPermission(searchParams);
        }

        // Each repository row is mapped to an id DTO; the row order from the repository is kept.
        return repositoryService.list(searchParams)
                .stream().map(DtoReader.ciDataToCiId)
                .collect(Collectors.toList());
    }

    /**
     * Same permission narrowing as list, but the repository already returns id and reference-id
     * pairs, so no mapping is needed.
     */
    private List<ConfigurationItemIdAndReferenceId> listWithReferenceId(SearchParameters searchParams) {
        if (!roleService.isReadOnlyAdmin()) {
            PlatformPermissions.READ.getPermissionHandler().applyPermission(searchParams);
        }

        return repositoryService.listWithReferenceId(searchParams);
    }

    @Override
    public ConfigurationItem create(String id, ConfigurationItem ci) {
        checkPermission(EDIT_REPO, id);
        // Rejects a body whose own id differs from the path id; the check comes after the
        // permission check on the path id.
        Checks.checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return createInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem create(String id, ArtifactAndData aad) {
        // Takes the work directory from WorkdirHolder; the method is marked @Workdir with prefix
        // "artifact", and the uploaded file is written there.
        WorkDir workDir = WorkdirHolder.get();

        checkPermission(EDIT_REPO, id);

        Artifact artifact = aad.getArtifact();

        Checks.checkArgument(id.equals(artifact.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", artifact.getId(), id);

        // Uploaded bytes are copied into a new file named after aad's filename, and that file
        // becomes the artifact's file before any type check runs.
        LocalFile localFile = readArtifactData(aad, workDir);
        artifact.setFile(localFile);
        // A folder artifact is accepted only when its uploaded file is an archive, either by
        // TFiles' path check or by a known archive extension on the name. The upload is therefore
        // an archive holding the folder's contents.
        if (artifact instanceof FolderArtifact)
            Checks.checkTrue(TFiles.isArchive(artifact.getFile().getPath()) || streamerFactory.hasArchiveExtension(artifact.getFile().getName()), "The selected artifact [%s] is not a folder", artifact.getFile().getName());
        // Same acceptance rule as for folders, reported with an archive-specific message.
        if (artifact instanceof ArchiveArtifact)
            Checks.checkTrue(TFiles.isArchive(artifact.getFile().getPath()) || streamerFactory.hasArchiveExtension(artifact.getFile().getName()), "The selected artifact [%s] is not a ZIP archive", artifact.getFile().getName());

        ConfigurationItem ci = createInternal(artifact);
        // The temporary upload is removed only after createInternal returns, because the create
        // path reads the artifact's file while scanning and storing it.
        localFile.deleteRecursively();
        return ci;
    }

    /**
     * Shared create path: artifact scanning, validation, a read check on linked items, and
     * publishing of one create command for the item and its nested children.
     */
    private ConfigurationItem createInternal(ConfigurationItem ci) {
        if (ci instanceof SourceArtifact) {
            // Source artifacts are scanned for placeholders and checksummed before validation, so
            // the validator sees those derived values.
            ArtifactFileUtils.handleArtifact(sourceArtifactScanner, (SourceArtifact) ci, checksumAlgorithmProvider);
        }
        // validateCi comes first; input hints and external-property checks then only collect
        // messages, which are attached to the returned item instead of failing the create.
        validator.validateCi(ci);
        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);
        validateExternalProperties(ci, validationMessages);
        // check permissions on linked CI's
        List<String> ids = new ArrayList<>();
        // Collects into ids every linked item the caller cannot read; there is no existing version
        // and no excluded ids for a single create.
        repositoryHelper.checkReadAccessOnRelations(null, ci, ids, emptySet());
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }
        // CiCollector gathers the item plus any nested children into a set; the list built from it
        // has no defined order.
        RepositoryBaseCommand event = new CreateCisCommand(new ArrayList<>(new CiCollector(singletonList(ci)).collect()));
        repositoryHelper.publishCommand(event);
        // The publish step may not store the item at all, so its existence is checked before it is
        // reread with the collected validation messages.
        if (repositoryService.exists(ci.getId())) {
            ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1);
            configurationItem.get$validationMessages().addAll(validationMessages);
            return configurationItem;
        } else {
            logger.info("CI Creator did not include [{}] on list of CIs to be created. Returning null.", ci.getId());
            return null;
        }
    }

    @Override
    @Workdir(prefix = "artifact")
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        // Collapsing to a set means duplicate ids in the batch are permission-checked only once.
        Set<String> ciIds = cis.stream()
                .map(ConfigurationItem::getId)
                .collect(toSet());
        // Only top-level items are checked, meaning those whose parent is not in the batch. For
        // example, with Applications/app and Applications/app/1.0, only Applications/app is
        // checked for EDIT_REPO. Every id must contain a '/' for parentId to work.
        ciIds.stream()
                .filter(ciId -> !ciIds.contains(parentId(ciId)))
                .forEach(id -> checkPermission(EDIT_REPO, id));

        // validation
        validator.validateCis(cis);

        // check permissions on linked CI's
        List<String> ids = new ArrayList<>();
        // Unlike the single create, scanning happens after validateCis here, and each item's
        // linked items are checked in turn with failures collected across the whole batch.
        for (ConfigurationItem ci : cis) {
            if (ci instanceof SourceArtifact) {
                ArtifactFileUtils.handleArtifact(sourceArtifactScanner, (SourceArtifact) ci, checksumAlgorithmProvider);
            }
            // The batch ids are passed to the relation check, where the single create passes an
            // empty set.
            repositoryHelper.checkReadAccessOnRelations(null, ci, ids, ciIds);
        }
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }

        // create list
        RepositoryBaseCommand event = new CreateCisCommand(new ArrayList<>(new CiCollector(cis).collect()));
        // One create command covers every batch item and all of their nested children.
        repositoryHelper.publishCommand(event);

        // Returns items reloaded from the repository instead of the request objects.
        return repositoryHelper.reloadEntities(cis);
    }

    @Override
    public ConfigurationItem update(String id, ConfigurationItem ci) {
        checkPermission(EDIT_REPO, id);
        // The path id must equal the body id, checked after EDIT_REPO on the path id.
        Checks.checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return updateInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem update(String id, ArtifactAndData aad) {
        // Work directory handling mirrors the artifact create: upload to a file, attach it,
        // update, then delete the file.
        WorkDir workDir = WorkdirHolder.get();

        checkPermission(EDIT_REPO, id);

        Checks.checkArgument(id.equals(aad.getArtifact().getId()), "The Configuration item id is [%s], but the id parameter is [%s]", aad.getArtifact().getId(), id);
        LocalFile localFile = readArtifactData(aad, workDir);
        aad.getArtifact().setFile(localFile);

        // Unlike artifact creation, no folder or archive check is made on the uploaded file here.
        ConfigurationItem ci = updateInternal(aad.getArtifact());
        localFile.deleteRecursively();
        return ci;
    }

    /**
     * Shared update path: validate, compare against the stored version, check relation read access
     * and read-only properties, then publish an update command carrying both versions.
     */
    private ConfigurationItem updateInternal(ConfigurationItem ci) {
        validator.validateCi(ci);
        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);
        validateExternalProperties(ci, validationMessages);

        // The stored version is loaded before any comparison; the file-URI, type-conversion,
        // relation and read-only checks all rely on it.
        ConfigurationItem previous = repositoryService.read(ci.getId(), false);

        Version serverVersion = sqlRepositoryVersionService.readVersionOfComponent(COMPONENT_DEPLOYIT);
        // The file-URI check runs only when a server version is recorded; without one, a changed
        // file URI is not rejected here.
        if (serverVersion != null) {
            // Keeps the version up to its second dot, for example "10.2.3" gives "10.2". The first
            // dot is at index 2, the next at index 4, and substring(0, 4) is "10.2".
            String documentVersion = serverVersion.getVersion().substring(0, serverVersion.getVersion().indexOf(".", serverVersion.getVersion().indexOf(".") + 1));
            Checks.checkArgument(repositoryHelper.isFileUriNotChanged(ci, previous), "File URIs cannot be updated. If you want to change the file URI, create a new CI for the artifact. (https://docs.vendor.example/deploy/docs/" + documentVersion + "/how-to/add-an-externally-stored-artifact-to-a-package)");
        }
        // Rejects a type change from the stored item's type unless the helper finds the two types
        // convertible.
        repositoryHelper.checkIfConvertibleType(ci, previous);

        List<String> ids = new ArrayList<>();
        // Passing the stored version lets the helper compare old and new relations when collecting
        // unreadable links.
        repositoryHelper.checkReadAccessOnRelations(previous, ci, ids, emptySet());
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }

        // This runs last among the checks, just before publishing, so a failure here still leaves
        // the repository unchanged.
        repositoryHelper.checkIfUpdatedReadonlyProperty(ci, previous);
        repositoryHelper.publishCommand(new UpdateCiCommand(previous, ci));
        // Rereads the stored item after the command so the caller gets the persisted state with
        // the input-hint messages added.
        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1, null, false);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * Decides per item whether the caller may write it in a batch upsert, walking up through
     * parents that are also in the batch.
     */
    private class MultiUpdatePermissionCheck implements Predicate<ConfigurationItem> {
        private final Set<String> ciIds;
        private final Set<String> existingIds;
        private final Set<String> canNotEdit;
        /**
         * Caches EDIT_REPO results for top-most ids, because many batch items can share the same
         * top-level ancestor.
         */
        private final Map<String, Boolean> permissionCache = new HashMap<>();

        private MultiUpdatePermissionCheck(Set<String> ciIds, Set<String> existingIds) {
            this.ciIds = ciIds;
            this.existingIds = existingIds;
            // Existing items the caller cannot edit are computed once, up front, when the filter
            // is constructed.
            this.canNotEdit = this.existingIds.stream()
                    .filter(ciId -> !hasPermission(EDIT_REPO, ciId))
                    .collect(toSet());
        }

        @Override
        public boolean test(ConfigurationItem configurationItem) {
            String currentId = configurationItem.getId();

            // Climbs while the parent is also in the batch. An existing item without edit rights
            // rejects the item; an editable existing item accepts it. For example, with
            // Applications/app existing, Applications/app/1.0/f climbs to Applications/app/1.0,
            // then to Applications/app, whose parent is outside the batch.
            while (ciIds.contains(parentId(currentId))) {
                if (canNotEdit.contains(currentId)) {
                    return false;
                }
                if (existingIds.contains(currentId)) {
                    return true;
                }
                currentId = parentId(currentId);
            }

            // Reached when the walk stops at an item whose parent is outside the batch; that
            // item's EDIT_REPO permission decides, cached by id.
            return permissionCache.computeIfAbsent(currentId, id -> hasPermission(EDIT_REPO, id));
        }
    }

    @Override
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        final Set<String> ciIds = cis.stream()
                .map(ConfigurationItem::getId)
                .collect(toSet());

        // a CI needs upsert if it does not exist
        final Set<String> existingIds = ciIds.stream()
                .filter(repositoryService::exists)
                .collect(toSet());

        // filter the list with to consider if a CI is at top-level,
        // then check EDIT_REPO permissions.
        // 1/ the permission for the parents' parent takes precedence,
        // because the parent has already been created or updated.
        // 2/ the permission for an existing parent takes precedence,
        // because it is checked in the CI update commands.
        List<ConfigurationItem> filteredCis = cis.stream()
                .filter(new MultiUpdatePermissionCheck(ciIds, existingIds))
                .collect(toList());

        // Items failing the permission filter are dropped without an error, and the precomputed
        // existing ids are handed on so the helper knows which items to update and which to
        // create.
        return repositoryHelper.createOrUpdateAndReloadCis(filteredCis, of(existingIds));
    }

    @Override
    public ConfigurationItem move(String id, String targetId) {
        checkPermission(EDIT_REPO, id);
        checkPermission(EDIT_REPO, targetId);
        // The root is the segment before the first '/'. Moving Applications/a to Environments/b
        // gives roots Applications and Environments, so the move is rejected.
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];

        checkArgument(idRoot.equals(targetRoot), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

        // The moved item is reread at the target id, which also applies the read-permission check
        // to it.
        repositoryHelper.publishCommand(new MoveCiCommand(id, targetId));
        return read(targetId);
    }

    @Override
    public ConfigurationItem copy(String id, String targetId) {
        checkPermission(EDIT_REPO, id);
        checkPermission(EDIT_REPO, targetId);
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];

        checkArgument(idRoot.equals(targetRoot), "Cannot copy ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

        // The source is read (with its read check) to get its type for the copy command, and the
        // copy is then reread at targetId.
        repositoryHelper.publishCommand(new CopyCiCommand(id, targetId, read(id).getType()));
        return read(targetId);
    }

    @Override
    public ConfigurationItem rename(String id, String targetName) {
        checkPermission(EDIT_REPO, id);

        // The target id is the old parent plus the new name; for example, renaming
        // Applications/app to newApp yields Applications/newApp.
        repositoryHelper.publishCommand(new RenameCiCommand(id, targetName, read(id).getType()));
        String targetId = parentId(id) + "/" + targetName;
        return read(targetId);
    }

    private String parentId(String id) {
        // Drops the last path segment, so Applications/app/1.0 gives Applications/app. An id
        // without '/' makes substring throw.
        return id.substring(0, id.lastIndexOf('/'));
    }

    /**
     * Runs the same checks as creation but stores nothing; messages are attached to the given
     * items, and that same list is returned.
     */
    public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
        validator.validateCis(cis);
        for (ConfigurationItem ci : cis) {
            List<ValidationMessage> validationMessages = validator.validateInputHint(ci);
            validateExternalProperties(ci, validationMessages);
            ci.get$validationMessages().addAll(validationMessages);
        }
        return cis;
    }

    public void delete(String id) {
        checkDeletePermission(id);
        repositoryHelper.publishCommand(new DeleteCiCommand(id));
    }

    public void deleteList(List<String> ids) {
        // Every id is checked before the single delete command is published for the whole list.
        ids.forEach(this::checkDeletePermission);
        repositoryHelper.publishCommand(new DeleteCisCommand(ids));
    }

    /**
     * Deletion needs EDIT_REPO; protected so a subclass can change the delete rule.
     */
    protected void checkDeletePermission(String id) {
        checkPermission(EDIT_REPO, id);
    }

    /**
     * No permission check here, so any caller can test whether an id exists.
     */
    public Boolean exists(String id) {
        return repositoryService.exists(id);
    }

    @Override
    public Boolean isSecure(String id) {
        ConfigurationItem ci = repositoryService.read(id);
        // A missing item reports false; otherwise an item counts as secure when its own internal
        // id is the one recorded as its secured item.
        return ci != null && ci.get$internalId().equals(ci.get$securedCi());
    }

    private LocalFile readArtifactData(ArtifactAndData aad, WorkDir workDir) {
        // A null filename is rejected before any file is created in the work directory.
        checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");
        LocalFile localFile = workDir.newFile(aad.getFilename());
        // Both streams are closed by try-with-resources, even when the copy fails.
        try (OutputStream outputStream = localFile.getOutputStream();
             InputStream inputStream = aad.getDataInputStream()) {
            copy(inputStream, outputStream);
        } catch (IOException e) {
            // An IOException is logged with its cause and rethrown as a DeployitException carrying
            // only the message.
            final String message = "Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]";
            logger.error(message, e);
            throw new DeployitException(message);
        }
        return localFile;
    }

    /**
     * Gathers a set of items together with every nested child reachable through CI-valued
     * properties, for one create command.
     */
    static class CiCollector {

        private final Collection<? extends ConfigurationItem> cis;

        public CiCollector(Collection<? extends ConfigurationItem> cis) {
            this.cis = cis;
        }

        public Set<ConfigurationItem> collect() {
            // A HashSet removes items that are reached more than once, judged by equals.
            Set<ConfigurationItem> collector = new HashSet<>();
            collectNestedCis(cis, collector);
            return collector;
        }

        private void collectNestedCis(Collection<? extends ConfigurationItem> cis, Set<ConfigurationItem> collector) {
            for (ConfigurationItem ci : cis) {
                // The item is added before its properties are walked, and each child found is
                // walked the same way.
                collector.add(ci);
                for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                    PropertyKind kind = property.getKind();
                    // Collection properties go through getChildren, while single-CI properties go
                    // through getChildrenForCI; other property kinds are ignored.
                    if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                        Collection<ConfigurationItem> children = getChildren(ci, property);
                        collectNestedCis(children, collector);
                    } else if (kind == PropertyKind.CI) {
                        Collection<ConfigurationItem> children = getChildrenForCI(ci, property);
                        collectNestedCis(children, collector);
                    }
                }
            }

        }

        private Collection<ConfigurationItem> getChildrenForCI(ConfigurationItem parent, PropertyDescriptor property) {
            // A single referenced item counts as a child only when its containment property points
            // back at this parent, whatever this property's own flags are.
            ConfigurationItem ci = (ConfigurationItem) property.get(parent);
            List<ConfigurationItem> children = new ArrayList<>();
            if (ci != null && isChild(ci, parent)) {
                children.add(ci);
            }
            return children;
        }

        @SuppressWarnings("unchecked")
        private Collection<ConfigurationItem> getChildren(ConfigurationItem parent, PropertyDescriptor property) {
            // A collection property marked as containment yields all its elements as children;
            // otherwise only elements that point back to the parent are kept.
            Collection<ConfigurationItem> references = (Collection<ConfigurationItem>) property.get(parent);
            if (property.isAsContainment()) return references;
            List<ConfigurationItem> children = new ArrayList<>();
            for (ConfigurationItem ci : references) {
                if (isChild(ci, parent))
                    children.add(ci);
            }
            return  children;
        }

        private boolean isChild(ConfigurationItem ci, ConfigurationItem parent) {
            // Only CI-kind properties of the candidate that are marked as containment are
            // compared, and the first one equal to parent settles it.
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                PropertyKind kind = property.getKind();
                if (kind == PropertyKind.CI && property.isAsContainment()) {
                    Object c = property.get(ci);
                    if (parent.equals(c)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private void copy(InputStream from, OutputStream to) throws IOException {
        // Buffer size comes from client properties; the loop ends when read returns -1 and writes
        // only the r bytes actually read.
        byte[] buf = new byte[clientProperties.uploadFileBufferSize()];
        while (true) {
            int r = from.read(buf);
            if (r == -1) break;
            to.write(buf, 0, r);
        }
    }

    private void validateExternalProperties(ConfigurationItem ci, List<ValidationMessage> validationMessages) {
        // Only BaseConfigurationItem instances go through the external-properties chain, and its
        // messages are appended to the caller's list in place.
        if (ci instanceof BaseConfigurationItem) {
            validationMessages.addAll(externalPropertiesValidatorChain.validate((BaseConfigurationItem) ci));
        }
    }

}
