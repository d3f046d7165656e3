package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when a dependency resolver cannot be set up.
 */
public class DependencyException extends SwazzlerException {

    public DependencyException(String message) {
        super(message);
    }

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
