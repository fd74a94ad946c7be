/*
 * Names a configuration item type; built from a class, the name is the last package segment, a dot
 * and the simple class name.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.io.*;

public record Type(String name) implements Serializable {
    public static Type valueOf(String name) {
        return new Type(name);
    }

    public static Type valueOf(Class<?> type) {
        String packageName = type.getPackageName();
        // A class Host in package a.b.udm gives "udm.Host"; a class in the default package gives
        // ".Host".
        return new Type(packageName.substring(packageName.lastIndexOf('.') + 1) + "." + type.getSimpleName());
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
