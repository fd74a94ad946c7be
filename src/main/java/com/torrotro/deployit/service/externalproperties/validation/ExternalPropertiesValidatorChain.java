/*
 * Reports each external property name on a CI that its type's descriptor does not define, with one
 * message per name. The result is an unmodifiable list in key-set order, and an empty map gives an
 * empty list. For example, a key "colour" on a type without that property yields "Type [...] has
 * no property [colour]".
 */
package com.torrotro.deployit.service.externalproperties.validation;

import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.util.*;

import org.springframework.stereotype.*;

@Component
public class ExternalPropertiesValidatorChain {
    public List<ValidationMessage> validate(BaseConfigurationItem ci) {
        return ci.get$externalProperties().keySet().stream()
                .filter(name -> ci.getType().getDescriptor().getPropertyDescriptor(name) == null)
                .map(name -> new ValidationMessage(ci.getId(), name, String.format("Type [%s] has no property [%s]", ci.getType(), name))).toList();
    }
}
