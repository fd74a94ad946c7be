/*
 * Unchecked exception whose message is built by String.format from its arguments.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {
    public DeployitException(String format, Object... args) {
        super(String.format(format, args));
    }
}
