/*
 * Adds Embrace's OkHttp3 integration library to a dependency set when the set already declares a
 * supported OkHttp3 or Retrofit version, or any React Native dependency. onPreResolve scans the
 * set with shouldAddEmbraceOkHttp3Library, which ORs the three static checks. One qualifying
 * dependency is enough, and a flag keeps the library from being added twice. The coordinate is
 * built once in the constructor from the config store.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * See {@link DependencyResolver}.
 */
public class OkHttp3DependencyResolver extends DependencyResolver {

    private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String REACT_NATIVE_ARTIFACT_ID = "react-native";
    static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";
    /**
     * Matches versions below 3.3: "2.7.5" and "3.2.0" match and are rejected. "3.12.0" does not
     * match, because after "3.1" the next character is "2", not a dot. "4.9.0" and a bare "3" do
     * not match either.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED =
            Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
    /**
     * Matches versions below 2.1: "1.9.0" and "2.0.2" match and are rejected, while "2.9.0" does
     * not match and is supported.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED =
            Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

    final String embraceOkHttp3Sdk;

    boolean didImportDependencies = false;

    public OkHttp3DependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            embraceOkHttp3Sdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "okhttp3", "group"),
                    configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                    configStore.get("embrace", "version")
            );
        }
        catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // Returns early when the library was already imported, or when no declared dependency
        // qualifies; an empty set has nothing that qualifies, so nothing is added.
        if (didImportDependencies || dependencies.stream().noneMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
            return;
        }

        logger.info("Importing dependency: " + embraceOkHttp3Sdk);
        dependencies.add(project.getDependencies().create(embraceOkHttp3Sdk));
        didImportDependencies = true;
        logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
    }

    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
        return isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency) ||
                isReactNativeProject(dependency);
    }

    /**
     * Checks if the dependency is the OkHttp3 library with a version of 3.3 or higher
     *
     * @param dependency to be added to the project
     * @return boolean, true = will add the embrace library
     */
    static boolean isSupportedOkHttp3Library(Dependency dependency) {
        final String version = dependency.getVersion();
        // A blank or null version is rejected before the regex runs, so a dependency declared
        // without a version never counts. The constant-first equals calls tolerate a null group or
        // name.
        return !StringUtils.isBlank(version) &&
                OKHTTP3_GROUP_ID.equals(dependency.getGroup()) &&
                OKHTTP3_ARTIFACT_ID.equals(dependency.getName()) &&
                !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    static boolean isSupportedRetrofitLibrary(Dependency dependency) {
        final String version = dependency.getVersion();
        return !StringUtils.isBlank(version) &&
                RETROFIT_GROUP_ID.equals(dependency.getGroup()) &&
                RETROFIT_ARTIFACT_ID.equals(dependency.getName()) &&
                !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    private static boolean isReactNativeProject(Dependency dependency) {
        final String version = dependency.getVersion();
        // Unlike the OkHttp3 and Retrofit checks, any non-blank version counts here, since no
        // version range is enforced.
        return !StringUtils.isBlank(version) &&
                REACT_NATIVE_GROUP_ID.equals(dependency.getGroup()) &&
                REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
    }
}
