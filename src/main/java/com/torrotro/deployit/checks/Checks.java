/*
 * Argument checks that throw IllegalArgumentException with a String.format message when a
 * condition is false; checkTrue runs the same check.
 */
package com.torrotro.deployit.checks;

public class Checks {
    public static void checkArgument(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(String.format(format, args));
        }
    }

    public static void checkTrue(boolean condition, String format, Object... args) {
        checkArgument(condition, format, args);
    }
}
