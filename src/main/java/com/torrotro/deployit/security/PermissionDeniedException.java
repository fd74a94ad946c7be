/*
 * Signals a permission refusal; the format and arguments go unchanged to DeployitException.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.*;

public class PermissionDeniedException extends DeployitException {
    public PermissionDeniedException(String format, Object... args) {
        super(format, args);
    }
}
