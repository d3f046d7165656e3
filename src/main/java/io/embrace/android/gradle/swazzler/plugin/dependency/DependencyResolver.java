package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Adds an Embrace library to the application's dependencies when the declared dependencies call
 * for it. DependencyManager calls onPreResolve before the project's dependencies resolve.
 */
public abstract class DependencyResolver {
    protected final Context context;

    public DependencyResolver(Context context) {
        this.context = context;
    }

    /**
     * @param dependencies the dependencies declared in the project's implementation configuration
     */
    public abstract void onPreResolve(Project project, DependencySet dependencies);
}
