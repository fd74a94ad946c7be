/*
 * Wraps a version string; getVersion returns the same value as the record accessor version().
 */
package com.torrotro.deployit.server.api.upgrade;

public record Version(String version) {
    public String getVersion() {
        return version;
    }
}
