/*
 * Event that creates items as one batch, so parents may arrive with their children.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;

import java.util.*;

public record CreateCisCommand(List<ConfigurationItem> cis) implements RepositoryBaseCommand {
}
