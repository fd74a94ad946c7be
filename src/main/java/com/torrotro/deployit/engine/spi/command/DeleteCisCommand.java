/*
 * Event that removes several entities, each with its whole subtree.
 */
package com.torrotro.deployit.engine.spi.command;

import java.util.*;

public record DeleteCisCommand(List<String> ids) implements RepositoryBaseCommand {
}
