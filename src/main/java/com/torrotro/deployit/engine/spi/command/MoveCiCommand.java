/*
 * Event that moves an entity and its subtree, keeping their internal ids.
 */
package com.torrotro.deployit.engine.spi.command;

public record MoveCiCommand(String id, String targetId) implements RepositoryBaseCommand {
}
