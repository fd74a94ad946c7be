/*
 * Event that replaces an entity's last path segment with targetName.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;

public record RenameCiCommand(String id, String targetName, Type type) implements RepositoryBaseCommand {
}
