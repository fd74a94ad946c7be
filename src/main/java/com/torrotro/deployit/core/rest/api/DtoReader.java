/*
 * Holds a function that maps a configuration item to its id-and-type record, for use in stream
 * mappings.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.udm.*;

import java.util.function.*;

public class DtoReader {
    public static final Function<ConfigurationItem, ConfigurationItemId> ciDataToCiId = ci -> new ConfigurationItemId(ci.getId(), ci.getType());
}
