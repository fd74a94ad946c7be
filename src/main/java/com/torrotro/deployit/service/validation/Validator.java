/*
 * Checks CIs against their type's property descriptors. validateCis fails hard on empty required
 * properties, while validateInputHint only returns messages for values that break a property's
 * regex hint.
 */
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.util.*;

import org.springframework.stereotype.*;

@Service
public class Validator {
    public void validateCi(ConfigurationItem ci) {
        validateCis(List.of(ci));
    }

    public void validateCis(List<ConfigurationItem> cis) {
        // Collects across all CIs so that one exception names every empty property as
        // "id.property", e.g. "Infrastructure/h.address".
        List<String> empty = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = property.get(ci);
                // Empty means null, the empty string or an empty collection; whitespace-only text
                // and a primitive 0 count as set.
                if (property.isRequired() && (value == null || "".equals(value) || value instanceof Collection<?> collection && collection.isEmpty())) {
                    empty.add(ci.getId() + "." + property.getName());
                }
            }
        }
        if (!empty.isEmpty()) {
            throw new DeployitException("Required properties are empty: %s", empty);
        }
    }

    public List<ValidationMessage> validateInputHint(ConfigurationItem ci) {
        List<ValidationMessage> messages = new ArrayList<>();
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            // String.matches needs the whole toString to match: "a b" fails "[\w.-]+" because of
            // the space. A blank hint or a null value is skipped.
            if (!property.getInputHint().isEmpty() && value != null && !value.toString().matches(property.getInputHint())) {
                messages.add(new ValidationMessage(ci.getId(), property.getName(), String.format("Value [%s] does not match [%s]", value, property.getInputHint())));
            }
        }
        return messages;
    }
}
