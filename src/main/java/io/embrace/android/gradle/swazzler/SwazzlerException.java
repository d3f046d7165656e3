package io.embrace.android.gradle.swazzler;

/**
 * Unchecked exception raised by the swazzler; it fails the build it escapes from.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
