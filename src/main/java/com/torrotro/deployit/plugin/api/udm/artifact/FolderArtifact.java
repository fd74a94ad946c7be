/*
 * Source artifact subtype that declares nothing beyond SourceArtifact.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public interface FolderArtifact extends SourceArtifact {
}
