package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when the swazzle manifest or one of its directives cannot be built.
 */
public class SwazzleManifestException extends SwazzlerException {

    public SwazzleManifestException(String message) {
        super(message);
    }

    public SwazzleManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
