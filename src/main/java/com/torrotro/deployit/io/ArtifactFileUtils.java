/*
 * Reads a source artifact's content from its local file, or else from its file URI, then sets a
 * SHA-256 hex checksum when none is set and records the placeholders the scanner finds in the
 * bytes.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checksum.*;
import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.xldeploy.packager.placeholders.*;

import java.io.*;
import java.net.*;
import java.util.*;

public class ArtifactFileUtils {
    public static void handleArtifact(SourceArtifactScanner scanner, SourceArtifact artifact, ChecksumAlgorithmProvider provider) {
        byte[] bytes;
        try (InputStream in = artifact.getFile() != null ? artifact.getFile().getInputStream()
                : artifact.getFileUri() != null ? URI.create(artifact.getFileUri()).toURL().openStream() : null) {
            // With neither a file nor a URI there is nothing to read, and checksum and
            // placeholders stay as they were.
            if (in == null) return;
            // The whole content is held in memory once and used for both the digest and the scan.
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new DeployitException("Could not read the artifact [%s]: %s", artifact.getId(), e.getMessage());
        }
        // An existing checksum is kept and not recomputed.
        if (artifact.getChecksum() == null) {
            artifact.setChecksum(HexFormat.of().formatHex(provider.getMessageDigest().digest(bytes)));
        }
        artifact.setPlaceholders(scanner.scan(bytes));
    }
}
