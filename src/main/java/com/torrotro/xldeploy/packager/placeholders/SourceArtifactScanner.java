/*
 * Collects {{name}} placeholders from an artifact's bytes into a sorted set without duplicates.
 * Bytes that read as a ZIP have each entry's content scanned; any other input is scanned whole as
 * UTF-8 text.
 */
package com.torrotro.xldeploy.packager.placeholders;

import com.torrotro.deployit.engine.spi.exception.*;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import org.springframework.stereotype.*;

@Component
public class SourceArtifactScanner {
    /**
     * Group 1 is the text between double braces, which may contain no brace and is kept as is,
     * spaces included: "{{user}}" gives "user".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");

    public Set<String> scan(byte[] bytes) {
        Set<String> placeholders = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry = zip.getNextEntry();
            // Non-ZIP input and an empty ZIP both give no first entry, so the raw bytes are
            // scanned instead.
            if (entry == null) scan(bytes, placeholders);
            // Each entry is read fully into memory; a nested archive is searched as plain text,
            // not opened.
            for (; entry != null; entry = zip.getNextEntry()) scan(zip.readAllBytes(), placeholders);
        } catch (IOException e) {
            // I/O failures surface as a DeployitException that carries only the exception's
            // message.
            throw new DeployitException("Could not scan the artifact: %s", e.getMessage());
        }
        return placeholders;
    }

    private static void scan(byte[] text, Set<String> placeholders) {
        PLACEHOLDER.matcher(new String(text, StandardCharsets.UTF_8)).results().forEach(found -> placeholders.add(found.group(1)));
    }
}
