/*
 * Marks the fields that Descriptor treats as item properties, with flags for required,
 * containment, read-only, default value and input hint.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    boolean required() default false;

    boolean asContainment() default false;

    boolean readonly() default false;

    String defaultValue() default "";

    String inputHint() default "";
}
