/*
 * Method annotation kept at runtime, whose prefix WorkdirHolder uses to create a working directory
 * around each call.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {
    String prefix();
}
