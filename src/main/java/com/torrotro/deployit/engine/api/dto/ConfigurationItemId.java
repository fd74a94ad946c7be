/*
 * Id and type of a configuration item, as returned by queries.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.*;

public record ConfigurationItemId(String id, Type type) {
}
