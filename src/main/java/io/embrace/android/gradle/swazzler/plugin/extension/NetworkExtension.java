/*
 * Plain bean that the Gradle DSL fills through its setters; values stay at their defaults until
 * the build script sets them.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

/**
 * Deprecated embrace { network { } } block: network capture settings.
 */
public class NetworkExtension {
    /**
     * Boxed, so it stays null when the block does not set it.
     */
    private Integer defaultCaptureLimit;
    /**
     * Starts empty rather than null, so readers need no null check unless setDomains(null) is
     * called.
     */
    private List<String> domains = new ArrayList<>();

    public NetworkExtension(Project project) {
    }

    public Integer getDefaultCaptureLimit() { return defaultCaptureLimit; }

    public void setDefaultCaptureLimit(Integer defaultCaptureLimit) { this.defaultCaptureLimit = defaultCaptureLimit; }

    public List<String> getDomains() { return domains; }

    /**
     * Keeps the caller's list reference as it is.
     */
    public void setDomains(List<String> domains) { this.domains = domains; }
}
