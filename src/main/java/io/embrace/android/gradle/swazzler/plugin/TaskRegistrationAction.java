/*
 * Wires Embrace tasks into the Gradle task graph for each Android application variant it is given.
 * For a variant it records build details in the shared Context, then creates tasks through
 * GradleTask and ties them to the variant's standard tasks by name: the configuration task before
 * build-config generation, resource injection before resource merging, the mapping upload after
 * ProGuard or R8, a clean-and-regenerate chain for swazzling rules, and a React Native sourcemap
 * step once the bundle copy task appears. Any failure is reported to Sentry and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.BuildSwazzlerConfigurationTask;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;

final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {

    private final static Logger logger = Logger.newLogger(TaskRegistrationAction.class);

    private final Context context;
    private final AndroidExtension androidExtension;

    /**
     * Taken once from the project; every name lookup below goes through this container.
     */
    private final TaskContainer projectTasks;

    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        this.projectTasks = context.getProject().getTasks();
    }

    /**
     * Order matters: resource injection and the mapping upload look up the configuration task by
     * name, so it must be registered first. A null variant makes Validate throw; that, and any
     * UnknownTaskException not caught locally, is reported to Sentry and rethrown.
     */
    @Override
    public void execute(Variant variant) {

        try {
            Validate.notNull(variant, "Variant is null.");

            // Records the variant in the shared Context before any of its tasks is created.
            this.context.registerBuildInfo(new BuildInfo(variant));

            // Build Configuration task will be executed before generateXXXBuildConfig.
            registerBuildSwazzlerConfigurationTask(variant);

            // Injection runs before the merge resources task and after the build configuration task.
            registerResourceInjectionTask(variant);

            // Deobfuscation artifact upload.
            registerDeobfuscationArtifactUploadTask(variant);

            // This task will generate our Swazzling rules so we don't run
            // through unnecessary artifacts during swazzling.
            registerSwazzlingRulesTask(variant);

            // This task will retrieve React Native bundle for usage in our sourcemap-generating task
            registerReactNativeBundleRetrieverTask(variant);

        } catch (Exception ex) {
            Sentry.newInstance(this.context).sendException(ex);
            throw ex;
        }

    }

    /**
     * Names come from the capitalised variant name: variant freeDebug gives
     * generateFreeDebugBuildConfig, as StringUtils.capitalize uppercases only the first letter. A
     * missing build-config task is fatal here, unlike for the rules tasks.
     */
    private void registerBuildSwazzlerConfigurationTask(Variant variant) {
        try {
            BuildSwazzlerConfigurationTask buildSwazzlerConfigurationForTask =
                    GradleTask.createTaskForVariant(
                            context,
                            BuildSwazzlerConfigurationTask.NAME,
                            BuildSwazzlerConfigurationTask.class,
                            androidExtension,
                            variant
                    );

            final Task generateVariantBuildConfigTask = this.projectTasks.getByName(
                    String.format(
                            "generate%sBuildConfig",
                            StringUtils.capitalize(variant.getName())
                    )
            );

            // Establish relationship between build configuration generation and Swazzler configuration build.
            generateVariantBuildConfigTask.dependsOn(buildSwazzlerConfigurationForTask);

            // findByName returns null instead of throwing, so a variant without unit-test sources
            // just leaves the flag unset.
            if (this.projectTasks.findByName(String.format("generate%sUnitTestSources", StringUtils.capitalize(variant.getName()))) != null) {
                buildSwazzlerConfigurationForTask.setUnitTestRun(true);
            }

            logger.debug("Successfully registered Gradle task: " + buildSwazzlerConfigurationForTask.getName());
        } catch (UnknownTaskException ex) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            BuildSwazzlerConfigurationTask.NAME,
                            variant.getName()
                    ),
                    ex
            );
        }
    }

    /**
     * When the generator is requested, clean runs, then the project clean task, which is finalized
     * by preBuild and by the rules cleaner; the cleaner is in turn finalized by the variant's
     * swazzle transform, and assemble runs before the generator.
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        try {

            // Clean Tasks.
            EmbraceProjectCleanTask embraceProjectCleanTask = GradleTask.createTaskForVariant(
                    context,
                    EmbraceProjectCleanTask.NAME,
                    EmbraceProjectCleanTask.class,
                    androidExtension,
                    variant
            );

            SwazzlingRulesCleanerTask swazzlingRulesCleanerTask = GradleTask.createTaskForVariant(
                    context,
                    SwazzlingRulesCleanerTask.NAME,
                    SwazzlingRulesCleanerTask.class,
                    androidExtension,
                    variant
            );

            // This runs after Swazzle
            SwazzlingRulesGeneratorTask swazzlingRulesGeneratorTask = GradleTask.createTaskForVariant(
                    context,
                    SwazzlingRulesGeneratorTask.NAME,
                    SwazzlingRulesGeneratorTask.class,
                    androidExtension,
                    variant
            );

            // finalizedBy makes preBuild run after this task whenever this task runs; it adds no
            // dependency the other way.
            embraceProjectCleanTask.finalizedBy(projectTasks.getByName("preBuild"));
            embraceProjectCleanTask.dependsOn(this.projectTasks.getByName("clean"));
            embraceProjectCleanTask.finalizedBy(swazzlingRulesCleanerTask);
            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());

            // The rules cleaning task is followed by the Swazzle transform.
            // It deletes the "embrace-swazzling-rules.json" file for accurate
            // record keeping of Swazzled and Unswazzled elements.
            swazzlingRulesCleanerTask.finalizedBy(this.projectTasks.getByName("transformClassesWithSwazzleFor" + StringUtils.capitalize(variant.getName())));
            logger.debug("Successfully registered Gradle task: " + swazzlingRulesCleanerTask.getName());

            // This task depends on the cleaning tasks and on assemble.
            // Upon completion the "embrace-swazzling-rules.json" should now exist.
            swazzlingRulesGeneratorTask.dependsOn(embraceProjectCleanTask);
            swazzlingRulesGeneratorTask.dependsOn(swazzlingRulesCleanerTask);

            swazzlingRulesGeneratorTask.dependsOn(this.projectTasks.getByName("assemble" + StringUtils.capitalize(variant.getName())));
            logger.debug("Successfully registered Gradle task: " + swazzlingRulesGeneratorTask.getName());

        } catch (UnknownTaskException ex) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    SwazzlingRulesGeneratorTask.NAME,
                    variant.getName())
            );
        }
    }

    private void registerResourceInjectionTask(Variant variant) {
        try {
            ResourceInjectionTask resourceInjectionTask = GradleTask.createTaskForVariant(
                    context,
                    ResourceInjectionTask.NAME,
                    ResourceInjectionTask.class,
                    androidExtension,
                    variant
            );

            // Looked up by its literal name, so the configuration task must already exist.
            // mustRunAfter only orders the two when both are scheduled; it does not add the
            // configuration task to the graph.
            final Task buildSwazzlerConfigurationTask = this.projectTasks.getByName(
                    String.format(
                            "buildSwazzlerConfigurationFor%s",
                            StringUtils.capitalize(variant.getName())
                    )
            );

            // Calling get on the provider creates the merge-resources task now so the injection
            // task can be added as its dependency.
            variant.getMergeResourcesProvider().get().dependsOn(resourceInjectionTask);

            // Injection task must run after the Swazzler configuration build task.
            resourceInjectionTask.mustRunAfter(buildSwazzlerConfigurationTask);

        } catch (UnknownTaskException ex) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            ResourceInjectionTask.NAME,
                            variant.getName()
                    ),
                    ex
            );
        }
    }

    /**
     * The upload task is created for every variant, then tied to ProGuard, R8 or both when their
     * transforms exist; with neither it stays unattached and that is only logged. A missing
     * configuration task makes getByName throw here, uncaught, so execute reports it.
     */
    private void registerDeobfuscationArtifactUploadTask(Variant variant) {

        boolean tasksAdded = false;

        DeobfuscationArtifactUploadTask deobfuscationArtifactUploadTask = GradleTask.createTaskForVariant(
                context,
                DeobfuscationArtifactUploadTask.NAME,
                DeobfuscationArtifactUploadTask.class,
                androidExtension,
                variant
        );
        // The upload reads the app id and API token that the configuration task sets in the same
        // build, also when it is run by name.
        deobfuscationArtifactUploadTask.dependsOn(projectTasks.getByName(BuildSwazzlerConfigurationTask.NAME + StringUtils.capitalize(variant.getName())));

        Task proGuardTask = projectTasks.findByName("transformClassesAndResourcesWithProguardFor" + StringUtils.capitalize(variant.getName()));
        if (proGuardTask != null) {
            logger.debug(String.format("Proguard enabled for %s variant", variant.getName()));

            // dependsOn covers running the upload directly; finalizedBy makes it run after every
            // minify run.
            deobfuscationArtifactUploadTask.dependsOn(proGuardTask);
            proGuardTask.finalizedBy(deobfuscationArtifactUploadTask);
            tasksAdded = true;
        }

        // Checked independently of ProGuard, so a variant with both transforms ties the upload to
        // each.
        Task r8Task = projectTasks.findByName("transformClassesAndResourcesWithR8For" + StringUtils.capitalize(variant.getName()));
        if (r8Task != null) {
            logger.debug(String.format("R8 enabled for %s variant", variant.getName()));

            deobfuscationArtifactUploadTask.dependsOn(r8Task);
            r8Task.finalizedBy(deobfuscationArtifactUploadTask);
            tasksAdded = true;
        }

        if (tasksAdded) {
            logger.debug(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.", deobfuscationArtifactUploadTask.getName(), variant.getName()));
        } else {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", DeobfuscationArtifactUploadTask.NAME, variant.getName()));
        }
    }

    /**
     * whenTaskAdded fires for tasks added after this call, such as copyFreeDebugBundledJs for
     * variant freeDebug. The callback body runs later, outside this try block, so the catch covers
     * only the registration itself.
     */
    private void registerReactNativeBundleRetrieverTask(Variant variant) {
        try {

            projectTasks.whenTaskAdded(task -> {
                if (task.getName().equals("copy" + StringUtils.capitalize(variant.getName()) + "BundledJs")) {
                    // Add sourcemap generation step as a dependency in the react-native package<Variant> task
                    final EmbraceRNSourcemapGeneratorTask embraceRNSourcemapGeneratorTask = GradleTask.createTaskForVariant(
                            context,
                            EmbraceRNSourcemapGeneratorTask.NAME,
                            EmbraceRNSourcemapGeneratorTask.class,
                            androidExtension,
                            variant
                    );

                    // The package task must already exist when the copy task is added, or
                    // getByName throws from within the callback.
                    final Task packageReactTask = projectTasks.getByName("package" + StringUtils.capitalize(variant.getName()));
                    packageReactTask.dependsOn(embraceRNSourcemapGeneratorTask);

                    logger.debug(String.format("Successfully registered Gradle task: %s", embraceRNSourcemapGeneratorTask.getName()));
                }
            });

        } catch (UnknownTaskException ex) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            EmbraceRNSourcemapGeneratorTask.NAME,
                            variant.getName()
                    ),
                    ex
            );
        }
    }
}
