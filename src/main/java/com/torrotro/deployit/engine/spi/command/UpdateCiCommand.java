/*
 * Event that replaces a stored entity; previous supplies the internal id that is kept.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;

public record UpdateCiCommand(ConfigurationItem previous, ConfigurationItem updated) implements RepositoryBaseCommand {
}
