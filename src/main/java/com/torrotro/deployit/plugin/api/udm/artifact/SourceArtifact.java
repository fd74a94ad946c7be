/*
 * Artifact with a file URI, a checksum and placeholders, which ArtifactFileUtils fills in.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.*;

public interface SourceArtifact extends Artifact {
    String getFileUri();

    String getChecksum();

    void setChecksum(String checksum);

    void setPlaceholders(Set<String> placeholders);
}
