/*
 * Event that copies an entity and its subtree to targetId.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;

public record CopyCiCommand(String id, String targetId, Type type) implements RepositoryBaseCommand {
}
