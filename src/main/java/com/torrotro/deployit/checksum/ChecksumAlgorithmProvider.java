/*
 * Hands out a new SHA-256 MessageDigest on every call, so callers never share digest state; a
 * missing algorithm becomes IllegalStateException.
 */
package com.torrotro.deployit.checksum;

import java.security.*;

import org.springframework.stereotype.*;

@Component
public class ChecksumAlgorithmProvider {
    public MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
