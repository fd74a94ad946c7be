/*
 * Source artifact subtype that adds no methods of its own.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public interface ArchiveArtifact extends SourceArtifact {
}
