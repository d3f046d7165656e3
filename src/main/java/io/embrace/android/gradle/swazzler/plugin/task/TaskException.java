package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when a plugin task cannot be registered or fails while running.
 */
public class TaskException extends SwazzlerException {

    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
