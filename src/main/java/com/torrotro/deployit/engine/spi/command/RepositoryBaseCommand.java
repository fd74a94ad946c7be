/*
 * Marker for repository change events sent through Spring's application event publisher.
 */
package com.torrotro.deployit.engine.spi.command;

public interface RepositoryBaseCommand {
}
