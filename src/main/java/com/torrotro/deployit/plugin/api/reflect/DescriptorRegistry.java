/*
 * Registry of descriptors for every configuration item class listed for ServiceLoader, built once
 * when this class is loaded and keyed by Type.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.*;

import java.util.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static java.util.stream.Collectors.toMap;

public class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = ServiceLoader.load(ConfigurationItem.class).stream()
            .collect(toMap(provider -> Type.valueOf(provider.type()), provider -> new Descriptor(provider.type())));

    public static Descriptor getDescriptor(Type type) {
        // An unregistered type throws IllegalArgumentException instead of returning null.
        checkArgument(descriptors.containsKey(type), "Unknown type [%s]", type);
        return descriptors.get(type);
    }
}
