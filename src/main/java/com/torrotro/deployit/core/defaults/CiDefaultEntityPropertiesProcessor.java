/*
 * Fills a configuration item's reference properties from their comma-separated default ids,
 * reading from the repository each id that exists.
 */
package com.torrotro.deployit.core.defaults;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.repository.*;

import java.util.*;

import org.springframework.stereotype.*;

@Component
public class CiDefaultEntityPropertiesProcessor {
    private final RepositoryService repositoryService;

    public CiDefaultEntityPropertiesProcessor(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void fillDefaultEntities(ConfigurationItem ci) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Only reference properties with a non-empty default are touched; all other properties
            // keep their current values.
            if (property.getReferencedType() == null || property.getDefaultValue().isEmpty()) continue;
            // Ids are trimmed and skipped without error when absent, so a default of "A, Missing"
            // yields just A.
            List<ConfigurationItem> defaults = Arrays.stream(property.getDefaultValue().split(",")).map(String::trim)
                    .filter(repositoryService::exists).map(repositoryService::read).toList();
            // A single CI property takes the first existing default, or null when none exist,
            // replacing any current value; SET_OF_CI gets a HashSet and every other kind a new
            // ArrayList.
            property.set(ci, switch (property.getKind()) {
                case CI -> defaults.isEmpty() ? null : defaults.get(0);
                case SET_OF_CI -> new HashSet<>(defaults);
                default -> new ArrayList<>(defaults);
            });
        }
    }
}
