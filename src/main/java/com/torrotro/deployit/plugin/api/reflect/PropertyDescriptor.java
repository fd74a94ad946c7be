/*
 * Wraps one @Property field: reads and writes it by reflection, exposes the annotation's flags,
 * and derives the property kind and the referenced item type from the field's declared type.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.*;

import java.lang.reflect.*;
import java.util.*;

import org.springframework.util.*;

public class PropertyDescriptor {
    private final Field field;
    private final Property property;
    private final PropertyKind kind;
    private final Type referencedType;

    public PropertyDescriptor(Field field) {
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        // Made accessible once here, so get and set also work on private fields.
        field.setAccessible(true);
        Class<?> type = field.getType();
        // For a generic field the first type argument is taken as the element type, so both
        // Set<Host> and List<Host> give Host; the argument is cast as a plain class.
        Class<?> element = field.getGenericType() instanceof ParameterizedType p ? (Class<?>) p.getActualTypeArguments()[0] : type;
        // Only configuration item element types count as references; their Type is built from the
        // class's package and simple name.
        referencedType = ConfigurationItem.class.isAssignableFrom(element) ? Type.valueOf(element) : null;
        // Kind follows the declared type: a Set is SET_OF_CI or SET_OF_STRING by its element, any
        // List is LIST_OF_CI whatever its element, a single item is CI, String is STRING, and
        // every other type falls to INTEGER.
        if (type == Set.class) kind = referencedType == null ? PropertyKind.SET_OF_STRING : PropertyKind.SET_OF_CI;
        else if (type == List.class) kind = PropertyKind.LIST_OF_CI;
        else if (referencedType != null) kind = PropertyKind.CI;
        else kind = type == String.class ? PropertyKind.STRING : PropertyKind.INTEGER;
    }

    public String getName() {
        return field.getName();
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public Object get(ConfigurationItem ci) {
        return ReflectionUtils.getField(field, ci);
    }

    public void set(ConfigurationItem ci, Object value) {
        ReflectionUtils.setField(field, ci, value);
    }

    public boolean isAsContainment() {
        return property.asContainment();
    }

    public boolean isRequired() {
        return property.required();
    }

    public boolean isReadonly() {
        return property.readonly();
    }

    public String getDefaultValue() {
        return property.defaultValue();
    }

    public String getInputHint() {
        return property.inputHint();
    }
}
