/*
 * Hooks the swazzler into a Gradle build when the plugin is applied: loads default settings from a
 * bundled YAML resource, creates the embrace build-script extension, and combines them with the
 * project into one Context shared by every listener, resolver, transform and task action
 * registered here. Per-variant tasks are wired only when the Android application plugin is
 * present. Any setup failure is wrapped, reported to Sentry when the Context exists, and rethrown
 * so the build stops.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Gradle plugin definition.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Android extension (added to Project by Gradle).
     */
    private static final String PROPERTY_KEY_ANDROID = "android";

    /**
     * Embrace.io extension called through build.gradle embrace.
     */
    private static final String EXTENSION_EMBRACE = "embrace";

    /**
     * Default configuration resource file.
     */
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /**
     * Links the swazzler process to the build process.
     */
    @Override
    public void apply(Project project) throws SwazzlerException {
        logger.info("Linking Embrace.io swazzling operations into build process.");

        // Stays null until the Context is built, so the catch can tell whether a report can be
        // sent.
        Context c = null;

        try {
            // Establish early Swazzler context!
            final ConfigStore config = new ConfigStore();
            // The defaults are loaded first because the Context is built from this store.
            config.load(
                    new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));
            final SwazzlerExtension swazzlerConfig = project.getExtensions().create(
                    EXTENSION_EMBRACE,
                    SwazzlerExtension.class,
                    project
            );

            final ConfigEmbraceSwazzler embraceSwazzlerConfig = new ConfigEmbraceSwazzler();
            c = new Context(config, project, swazzlerConfig, embraceSwazzlerConfig);

            logger.info("Registering the project evaluation listener.");
            project.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(c));
            logger.info("Successfully registered project evaluation listener.");

            // Registering dependency resolvers
            logger.info("Registering dependency resolvers.");
            // The three resolvers share the Context and run through one manager, which is
            // registered as a build listener.
            final DependencyManager dependencyManager = new DependencyManager(c);
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(c));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(c));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(c));
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");

            logger.info("Registering Swazzle transform.");
            // If the Android plugin is not applied the android property is absent, the cast yields
            // null and registerTransform throws, which the catch wraps.
            final BaseExtension baseExtension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            baseExtension.registerTransform(new SwazzleTransform(c, baseExtension));
            logger.info("Successfully registered Swazzle transform.");

            // Other Android modules still get the transform but no variant tasks; the cast to
            // AppExtension is made only once the application plugin is known to be applied.
            if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                logger.info("Executing task registration actions.");

                final AppExtension appExtension = (AppExtension) baseExtension;
                // all applies the action to each variant already created and to every one added
                // later.
                appExtension.getApplicationVariants().all(new TaskRegistrationAction<>(c, appExtension));
                logger.info("Successfully completed task registration.");
            }

            logger.info("Successfully linked Embrace.io swazzling operations into build process.");
        } catch (Exception e) {
            final SwazzlerException swazzlerException =
                    new SwazzlerException("An exception was thrown while establishing the swazzler process.", e);

            // Errors thrown before the Context exists, such as a failing config load, are rethrown
            // without a Sentry report.
            if (c != null) {
                Sentry.newInstance(c).sendException(swazzlerException);
            }

            throw swazzlerException;
        }
    }

}
