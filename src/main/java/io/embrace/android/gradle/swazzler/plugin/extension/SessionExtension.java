/*
 * Bean that the Gradle DSL fills from the session block.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;

/**
 * Deprecated embrace { session { } } block: session settings.
 */
public class SessionExtension {
    /**
     * Boxed, so an unset value stays null and is distinct from zero.
     */
    private Integer maxSessionSeconds;

    public SessionExtension(Project project) {
    }

    public Integer getMaxSessionSeconds() { return maxSessionSeconds; }

    public void setMaxSessionSeconds(Integer maxSessionSeconds) { this.maxSessionSeconds = maxSessionSeconds; }
}
