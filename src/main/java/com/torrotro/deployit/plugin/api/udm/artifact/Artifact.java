/*
 * Configuration item backed by a local file, which the repository copies into its own storage.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.overthere.local.*;

public interface Artifact extends ConfigurationItem {
    LocalFile getFile();

    void setFile(LocalFile file);
}
