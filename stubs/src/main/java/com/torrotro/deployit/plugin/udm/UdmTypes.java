/** Stand-in for the plug-ins' CI types, which the server loads from its plug-ins; they are not here. */
package com.torrotro.deployit.plugin.udm;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.overthere.local.*;

import java.util.*;

public class UdmTypes {
    public static class Host extends BaseConfigurationItem {
        @Property(required = true, inputHint = "[\\w.-]+")
        public String address;
        @Property
        public int port = 22;
        @Property(readonly = true)
        public String os;
    }

    public static class Environment extends BaseConfigurationItem {
        @Property(defaultValue = "Infrastructure/localhost")
        public Set<Host> members = new HashSet<>();
    }

    public static class DeploymentPackage extends BaseConfigurationItem {
        @Property(asContainment = true)
        public Set<File> deployables = new HashSet<>();
    }

    public static class File extends BaseConfigurationItem implements SourceArtifact {
        public LocalFile file;
        @Property
        public String fileUri;
        @Property
        public String checksum;
        @Property
        public Set<String> placeholders = new HashSet<>();

        public LocalFile getFile() {
            return file;
        }

        public void setFile(LocalFile file) {
            this.file = file;
        }

        public String getFileUri() {
            return fileUri;
        }

        public String getChecksum() {
            return checksum;
        }

        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public void setPlaceholders(Set<String> placeholders) {
            this.placeholders = placeholders;
        }
    }

    public static class Folder extends File implements FolderArtifact {
    }

    public static class Archive extends File implements ArchiveArtifact {
    }
}
