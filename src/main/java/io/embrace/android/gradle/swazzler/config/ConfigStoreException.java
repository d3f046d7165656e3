package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when a value cannot be read from the ConfigStore.
 */
public class ConfigStoreException extends SwazzlerException {

    public ConfigStoreException(String message) {
        super(message);
    }

    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
