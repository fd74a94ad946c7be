/*
 * Wraps a java.io.File, giving its path, its name, NIO streams and recursive deletion; callers
 * must close the streams they get.
 */
package com.torrotro.overthere.local;

import java.io.*;
import java.nio.file.*;

import org.springframework.util.*;

public class LocalFile implements Serializable {
    private final File file;

    public LocalFile(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public InputStream getInputStream() throws IOException {
        // A missing file throws NoSuchFileException.
        return Files.newInputStream(file.toPath());
    }

    public OutputStream getOutputStream() throws IOException {
        // With the default options this creates the file, or truncates it if it already exists.
        return Files.newOutputStream(file.toPath());
    }

    public void deleteRecursively() {
        FileSystemUtils.deleteRecursively(file);
    }
}
