/*
 * Describes a configuration item class by its @Property fields, found by walking from the class up
 * through every superclass, and creates new instances with a given id.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.base.*;

import java.lang.reflect.*;
import java.util.*;

import org.springframework.beans.*;

public class Descriptor {
    private final Class<? extends ConfigurationItem> type;
    /**
     * Insertion order is the class's own fields, then each superclass's; a name seen again keeps
     * its first position but takes the superclass field.
     */
    private final Map<String, PropertyDescriptor> propertyDescriptors = new LinkedHashMap<>();

    public Descriptor(Class<? extends ConfigurationItem> type) {
        this.type = type;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Property.class)) {
                    propertyDescriptors.put(field.getName(), new PropertyDescriptor(field));
                }
            }
        }
    }

    public ConfigurationItem newInstance(String id) {
        // Needs a no-argument constructor and a class extending BaseConfigurationItem; otherwise
        // instantiation or the cast fails.
        BaseConfigurationItem ci = (BaseConfigurationItem) BeanUtils.instantiateClass(type);
        ci.setId(id);
        return ci;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return propertyDescriptors.get(name);
    }
}
