/*
 * Id and type plus a reference id, which the repository fills from the internal id.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.*;

public record ConfigurationItemIdAndReferenceId(String id, Type type, String referenceId) {
}
