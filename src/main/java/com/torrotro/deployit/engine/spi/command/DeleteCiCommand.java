/*
 * Event that removes an entity together with everything below it.
 */
package com.torrotro.deployit.engine.spi.command;

public record DeleteCiCommand(String id) implements RepositoryBaseCommand {
}
