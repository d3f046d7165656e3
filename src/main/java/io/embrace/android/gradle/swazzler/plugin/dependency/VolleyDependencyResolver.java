/*
 * Adds Embrace's Volley integration library to a dependency set once any Volley dependency is
 * declared in it. The coordinate comes from the config store in the constructor. onPreResolve
 * scans the set with shouldAddEmbraceVolleyLibrary and adds the library only on the first call
 * that finds a match.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * See {@link DependencyResolver}.
 */
public class VolleyDependencyResolver extends DependencyResolver {

    private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);
    static final String VOLLEY_ARTIFACT_ID = "volley";
    static final String VOLLEY_GROUP_ID = "com.android.volley";

    final String embraceVolleySdk;

    boolean didImportDependencies = false;

    public VolleyDependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            embraceVolleySdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "volley", "group"),
                    configStore.get("embrace", "libraries", "volley", "artifact"),
                    configStore.get("embrace", "version")
            );
        }
        catch (ConfigStoreException e) {
            // A config lookup failure aborts construction, so a resolver never exists with an
            // unset coordinate.
            throw new DependencyException("Failed to initialize Volley Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // didImportDependencies stops the same coordinate from being added again on later calls;
        // the flag is set only after the add call returns.
        if (didImportDependencies || dependencies.stream().noneMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)) {
            return;
        }

        logger.info("Importing dependency: " + embraceVolleySdk);
        dependencies.add(project.getDependencies().create(embraceVolleySdk));
        didImportDependencies = true;
        logger.info("Successfully imported dependency: " + embraceVolleySdk);
    }

    /**
     * Checks if the dependency library is volley
     *
     * @param dependency to be added to the project
     * @return boolean, true = will add the embrace library
     */
    static boolean shouldAddEmbraceVolleyLibrary(Dependency dependency) {
        // Matches on group and name only. Unlike the OkHttp3 checks, the version is ignored, so
        // even a dependency with no version qualifies.
        return VOLLEY_GROUP_ID.equals(dependency.getGroup()) && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
    }
}
