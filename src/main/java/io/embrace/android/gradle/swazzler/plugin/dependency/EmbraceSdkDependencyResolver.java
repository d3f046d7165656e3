/*
 * Adds the core Embrace SDK to a dependency set, together with its sources and javadoc artifacts,
 * the first time onPreResolve is called. The constructor builds all three coordinates from the
 * config store, so a missing key fails construction rather than dependency resolution.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * See {@link DependencyResolver}.
 */
public class EmbraceSdkDependencyResolver extends DependencyResolver {

    private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

    /**
     * Coordinate in group:artifact:version form, with the version taken from the shared embrace
     * version key.
     */
    final String embraceSdk;
    final String sources;
    final String javadoc;

    boolean didImportDependencies = false;

    public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            embraceSdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "core", "group"),
                    configStore.get("embrace", "libraries", "core", "artifact"),
                    configStore.get("embrace", "version")
            );
            // The classifier follows the version, e.g. "g:a:1.0" becomes "g:a:1.0:sources".
            sources = embraceSdk + ":sources";
            javadoc = embraceSdk + ":javadoc";
        }
        catch (ConfigStoreException e) {
            // Any config lookup failure aborts construction, so none of the final coordinate
            // fields is left half-built on a usable resolver.
            throw new DependencyException("Failed to initialize Embrace SDK Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // The flag makes repeated calls add nothing, so the three artifacts are added at most once
        // per resolver instance even if the hook runs again.
        if (!didImportDependencies) {
            logger.info("Importing dependency: " + embraceSdk);
            dependencies.add(project.getDependencies().create(embraceSdk));

            dependencies.add(project.getDependencies().create(sources));
            dependencies.add(project.getDependencies().create(javadoc));

            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceSdk);
        }
    }
}
