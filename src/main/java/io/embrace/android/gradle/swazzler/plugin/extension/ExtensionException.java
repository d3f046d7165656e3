package io.embrace.android.gradle.swazzler.plugin.extension;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when the embrace extension cannot be created.
 */
public class ExtensionException extends SwazzlerException {

    public ExtensionException(String message) {
        super(message);
    }

    public ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
