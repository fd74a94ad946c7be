/*
 * Kinds that PropertyDescriptor derives from a field's declared type.
 */
package com.torrotro.deployit.plugin.api.reflect;

public enum PropertyKind {
    STRING, INTEGER, SET_OF_STRING, CI, SET_OF_CI, LIST_OF_CI
}
