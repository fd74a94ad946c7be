/*
 * Minimal view of a stored configuration item: path id, type, internal and secured item ids, and
 * validation messages.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.util.*;

public interface ConfigurationItem {
    String getId();

    Type getType();

    Integer get$internalId();

    Integer get$securedCi();

    List<ValidationMessage> get$validationMessages();
}
