/*
 * Judges archives by name suffix alone, ignoring case: "APP.WAR" and "x.tgz" match, but "x.gz"
 * does not. Unlike TFiles.isArchive, it never opens the file.
 */
package com.torrotro.xldeploy.packager.io;

import java.util.*;

import org.springframework.stereotype.*;

@Component
public class StreamerFactory {
    private static final List<String> ARCHIVE_EXTENSIONS = List.of(".zip", ".jar", ".war", ".ear", ".tar", ".tar.gz", ".tgz");

    public boolean hasArchiveExtension(String name) {
        return ARCHIVE_EXTENSIONS.stream().anyMatch(name.toLowerCase()::endsWith);
    }
}
