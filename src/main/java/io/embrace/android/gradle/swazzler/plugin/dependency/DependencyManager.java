package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * Before a configuration of the plugin's project resolves, hands each resolver the project and
 * the dependencies of its implementation configuration.
 */
public class DependencyManager implements DependencyResolutionListener {
    private static final String IMPLEMENTATION_CONFIGURATION = "implementation";

    private final Context context;
    private final List<DependencyResolver> resolvers = new ArrayList<>();

    public DependencyManager(Context context) {
        this.context = context;
    }

    public void addDependencyResolver(DependencyResolver resolver) {
        resolvers.add(resolver);
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        final Project project = context.getProject();
        // Gradle calls this for every configuration of every project in the build.
        if (!dependencies.getPath().equals(project.absoluteProjectPath(dependencies.getName()))) {
            return;
        }

        final DependencySet implementation = project.getConfigurations().getByName(IMPLEMENTATION_CONFIGURATION).getDependencies();
        for (DependencyResolver resolver : resolvers) {
            resolver.onPreResolve(project, implementation);
        }
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
    }
}
