/*
 * Gives each instance its own new directory under the system temp location and hands out LocalFile
 * handles inside it. delete removes that directory with everything in it.
 */
package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.*;

import java.io.*;
import java.nio.file.*;

import org.springframework.util.*;

public class WorkDir {
    private final File dir;

    public WorkDir(String prefix) throws IOException {
        dir = Files.createTempDirectory(prefix).toFile();
    }

    /**
     * Only builds the path; nothing exists on disk until the caller writes through the returned
     * handle.
     */
    public LocalFile newFile(String name) {
        return new LocalFile(new File(dir, name));
    }

    public void delete() {
        FileSystemUtils.deleteRecursively(dir);
    }
}
