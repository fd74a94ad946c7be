/*
 * Pairs an artifact with an uploaded file name and its data stream; the get-style accessors return
 * the record components.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.artifact.*;

import java.io.*;

public record ArtifactAndData(Artifact artifact, String filename, InputStream dataInputStream) {
    public Artifact getArtifact() {
        return artifact;
    }

    public String getFilename() {
        return filename;
    }

    public InputStream getDataInputStream() {
        return dataInputStream;
    }
}
