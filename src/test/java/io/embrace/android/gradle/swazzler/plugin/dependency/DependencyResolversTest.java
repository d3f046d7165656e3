/*
 * Checks which integration libraries the plugin adds to an app's dependencies. An evaluated app
 * declares OkHttp and Volley, and two of its classpath configurations are resolved. Implementation
 * must then hold the SDK, with javadoc and sources artifacts, plus one integration each for OkHttp
 * and Volley, with no repeats. The version rules are tested directly on the resolvers' static
 * checks, using dependencies made from string notations.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.AndroidProjects;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyResolversTest {
    /**
     * A throwaway project's handler, used only to turn notations into Dependency objects for the
     * static checks.
     */
    private static final DependencyHandler DEPENDENCIES = ProjectBuilder.builder().build().getDependencies();

    @TempDir
    Path dir;

    @Test
    void resolvingAddsTheSdkAndTheIntegrationsOnce() throws Exception {
        final Project project = AndroidProjects.evaluatedApp(dir.toFile());
        project.getDependencies().add("implementation", "com.squareup.okhttp3:okhttp:3.12.0");
        project.getDependencies().add("implementation", "com.android.volley:volley:1.2.1");

        // Resolving both a debug compile and a release runtime classpath means two resolutions;
        // the exact list asserted below would hold duplicates if the second one added entries
        // again.
        for (String configuration : new String[] {"debugCompileClasspath", "releaseRuntimeClasspath"}) {
            // Asking for the root forces the configuration to resolve.
            project.getConfigurations().getByName(configuration).getIncoming().getResolutionResult().getRoot();
        }

        // Each added dependency becomes group:name:version followed by one ":classifier" per
        // declared artifact; sorting makes the comparison independent of the order of addition.
        final List<String> added = project.getConfigurations().getByName("implementation").getDependencies().stream()
                .filter(dependency -> "io.embrace".equals(dependency.getGroup()))
                .map(dependency -> String.format("%s:%s:%s%s", dependency.getGroup(), dependency.getName(), dependency.getVersion(),
                        ((ModuleDependency) dependency).getArtifacts().stream().map(artifact -> ":" + artifact.getClassifier()).collect(Collectors.joining())))
                .sorted()
                .collect(Collectors.toList());
        assertEquals(List.of(
                "io.embrace:embrace-android-okhttp3:1.0.0",
                "io.embrace:embrace-android-sdk:1.0.0",
                "io.embrace:embrace-android-sdk:1.0.0:javadoc",
                "io.embrace:embrace-android-sdk:1.0.0:sources",
                "io.embrace:embrace-android-volley:1.0.0"), added);
    }

    @Test
    void okHttpRetrofitAndReactNativeVersionRules() {
        // OkHttp from 3.3 up is accepted, including a major above 3, as is Retrofit from 2.1;
        // React Native is accepted at any given version.
        for (String supported : new String[] {"com.squareup.okhttp3:okhttp:3.3", "com.squareup.okhttp3:okhttp:3.12.0",
                "com.squareup.okhttp3:okhttp:10.0", "com.squareup.retrofit2:retrofit:2.1.0", "com.squareup.retrofit2:retrofit:2.10",
                "com.facebook.react:react-native:0.1"}) {
            assertTrue(OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(dependency(supported)), supported);
        }
        // The rejected cases are OkHttp below 3.3, a 3.0.0 pre-release and OkHttp with no version.
        // Retrofit below 2.1, including 1.x, React Native without a version, and the older okhttp
        // group with a fitting version are rejected too.
        for (String unsupported : new String[] {"com.squareup.okhttp3:okhttp:2", "com.squareup.okhttp3:okhttp:3.2.1",
                "com.squareup.okhttp3:okhttp:3.0.0-RC1", "com.squareup.okhttp3:okhttp", "com.squareup.retrofit2:retrofit:2.0.2",
                "com.squareup.retrofit2:retrofit:1.9.0", "com.facebook.react:react-native", "com.squareup.okhttp:okhttp:3.12.0"}) {
            assertFalse(OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(dependency(unsupported)), unsupported);
        }
        // Volley is accepted even without a version.
        assertTrue(VolleyDependencyResolver.shouldAddEmbraceVolleyLibrary(dependency("com.android.volley:volley")));
    }

    private static Dependency dependency(String notation) {
        return DEPENDENCIES.create(notation);
    }
}
