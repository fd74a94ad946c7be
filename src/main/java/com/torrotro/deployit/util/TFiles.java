/*
 * Calls a path an archive only if it opens as a ZIP file; a missing file, a tar file or any other
 * IOException yields false.
 */
package com.torrotro.deployit.util;

import java.io.*;
import java.util.zip.*;

public class TFiles {
    public static boolean isArchive(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
