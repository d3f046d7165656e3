package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * This task is responsible for extracting Embrace's configuration settings for a build variant from either
 * an embrace-config.json file or the Gradle plugin extension.
 * Once read in, the configuration data is laid out according to the POJOs present within the {@link io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler} class.
 * <p>
 * An embrace-config.json file is looked up under src/main and under src/&lt;variant&gt;, the variant-specific file
 * taking precedence. Values from the Gradle plugin extension are only used when no config file could be read.
 * The resulting VariantConfiguration is stored in the context's ConfigEmbraceSwazzler instance to be used by
 * following tasks.
 * </p>
 */
public class BuildSwazzlerConfigurationTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "buildSwazzlerConfigurationFor";
    private static final Logger logger = Logger.newLogger(BuildSwazzlerConfigurationTask.class);

    private static final String CONFIG_FILE_NAME = "embrace-config.json";

    private Boolean unitTestRun = false;

    @Override
    public void onRun() {
        // Get the user-built app id and api token values
        try {
            // The order matters: first locate the file, then build the configuration, store it for
            // this variant so later tasks can read it, and only then tag Sentry with the resolved
            // IDs. Any failure is rethrown as a TaskException, which fails the build.
            File configFile = getConfigFile();
            ConfigEmbraceSwazzler.VariantConfiguration configuration = buildVariantConfiguration(configFile);
            context.getConfigEmbraceSwazzler().setConfiguration(variant, configuration);
            // Now that we have this Variant's app ID and Api Token, tag Sentry events with them

            SwazzlerProjectEvaluationListener.setAppSentryTags(configuration.getApiToken(), configuration.getAppId(), variant.getName());
        } catch (Exception e) {
            throw new TaskException(String.format("An error occurred while loading the Swazzler configuration: %s",
                    e.getLocalizedMessage()), e);
        }

    }

    /**
     * Returns null when no config file exists under src/main or under src/<variant>.
     * buildVariantConfiguration treats null as "use the Gradle extension".
     */
    @Nullable
    private File getConfigFile() {
        File configFile = null;

        String defaultProjectDirPath = String.format("%s/src/main", getProject().getProjectDir().getPath());
        String projectDirPath = String.format("%s/src/%s", getProject().getProjectDir().getPath(), variant.getName());

        boolean injectionPathExists = false;
        String configFileSource = "default";

        // Check in the default (main) path for an embrace-config.json file
        if (new File(defaultProjectDirPath).exists()) {
            // e.g. if there is an embrace-config.json file located under root/src/main, load it in
            File file = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
            // The main file is only a default. The variant check below runs after it, so a variant
            // file overrides it.
            if (file.exists()) {
                configFile = file;
                injectionPathExists = true;
            }
        }

        // Now check for an embrace-config.json file specific to the current variant
        if (new File(projectDirPath).exists()) {
            // e.g. if there is an embrace-config.json file located under root/src/<variant>, load it in
            File file = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            // Because this check comes second, a variant-specific file wins over src/main when
            // both exist.
            if (file.exists()) {
                configFile = file;
                injectionPathExists = true;
                configFileSource = variant.getName() + " variant";
            }
        } else {
            // This is logged only when the variant directory is missing. If the directory exists
            // but has no config file, nothing is logged.
            logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(), projectDirPath));
        }

        if (!injectionPathExists) {
            // unitTestRun only changes logging; the return value is null either way.
            if (unitTestRun) {
                logger.info("Did not find Embrace config file but UnitTest run detected.");
            }
        } else {
            logger.info(String.format("Using %s Embrace config file: %s", configFileSource, configFile.getAbsolutePath()));
        }

        return configFile;
    }

    /**
     * The fallback rule: a null file (FileReader throws NullPointerException) or an I/O failure
     * falls back to the extension. A file that exists but is malformed, empty, or lacks app_id or
     * api_token fails the build instead, so a broken file is never silently replaced by extension
     * values.
     */
    private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfiguration(@Nullable File configFile) {
        try {
            return buildVariantConfigurationFromConfigFile(configFile);
        } catch (IOException | NullPointerException ignored) {
            logger.info(String.format(
                    "Failed to read Embrace config file for variant %s. Configuration built via gradle's swazzler extension.",
                    variant.getName()));
            return buildVariantConfigurationFromGradleExtension();
        } catch (JsonParseException | IllegalArgumentException e) {
            // Only throw an error if we get an error trying to parse the custom Embrace config json file
            throw new TaskException(String.format("An error occurred trying to read Embrace config file %s for variant %s: %s",
                    configFile, variant.getName(), e.getLocalizedMessage()), e);
        }
    }

    // There is an associated embrace-config.json file for this Variant. Read in the values of this file
    private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfigurationFromConfigFile(File configFile) throws IOException {
        // try-with-resources closes the reader even when validation below throws.
        try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(ConfigEmbraceSwazzler.VariantConfiguration.class, new ConfigEmbraceSwazzler.VariantConfigurationDeserializer());
            Gson gson = builder.create();
            // Gson returns null for a file with no JSON content, which is handled as the empty
            // case below.
            ConfigEmbraceSwazzler.VariantConfiguration configuration = gson.fromJson(reader, ConfigEmbraceSwazzler.VariantConfiguration.class);

            // Throw an argument exception if we read in an empty json file
            if (configuration == null) {
                throw new IllegalArgumentException(String.format("The Embrace config file exists but is empty %s", configFile.getAbsolutePath()));
            }
            // An empty string counts as missing, the same as an absent key.
            if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                throw new IllegalArgumentException("app_id cannot be null or omitted. If an Embrace config file is being used, app_id must be declared there.");
            }
            if (configuration.getApiToken() == null || configuration.getApiToken().isEmpty()) {
                throw new IllegalArgumentException("api_token cannot be null or omitted. If an Embrace config file is being used, api_token must be declared there.");
            }

            return configuration;
        }

    }

    // Builds the configuration from the embrace {} extension declared in build.gradle
    private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfigurationFromGradleExtension() {
        SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        // The app ID is resolved per variant, while the API token is shared by all variants.
        if (VariantUtils.getAppIdForVariant(swazzlerExtension, variant) == null || VariantUtils.getAppIdForVariant(swazzlerExtension, variant).isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace extension or in the Embrace config file.");
        }

        // An unset property and an empty string are both rejected.
        if (swazzlerExtension.getApiToken() == null || !swazzlerExtension.getApiToken().isPresent() || swazzlerExtension.getApiToken().get().isEmpty()) {
            throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace extension or in the Embrace config file.");
        }

        // The network extension object always exists once construction succeeds, so the warning
        // and report are sent only when deprecated values were actually set.
        if (swazzlerExtension.getNetwork() != null
                && (swazzlerExtension.getNetwork().getDefaultCaptureLimit() != null || !swazzlerExtension.getNetwork().getDomains().isEmpty())) {
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json " +
                    "file to set network configurations.");
            // This sends a warning event in addition to the log line, once per variant that uses
            // the deprecated block.
            Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Networking configuration via the Embrace extension.",
                    swazzlerExtension.getAppId().get(), context.getSwazzleManifest().getVersion(), variant.getName());
        }

        if (swazzlerExtension.getSession() != null &&
            swazzlerExtension.getSession().getMaxSessionSeconds() != null) {
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json " +
                    "file to set session configurations.");
            Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Session configuration via the Embrace extension.",
                    swazzlerExtension.getAppId().get(), context.getSwazzleManifest().getVersion(), variant.getName());
        }

        return new ConfigEmbraceSwazzler.VariantConfiguration(VariantUtils.getAppIdForVariant(swazzlerExtension, variant),
                swazzlerExtension.getApiToken().get(), null);
    }

    @SuppressWarnings("UnusedDeclaration")
    private String getBuildTypePath() {
        String buildTypeName = variant.getBuildType().getName();
        String flavorName = variant.getFlavorName();
        return StringUtils.isBlank(flavorName) ? buildTypeName : String.format("%s/%s", flavorName, buildTypeName);
    }

    // Present for unit testing purposes
    public void setUnitTestRun(Boolean unitTestRun) {
        // This only affects the log message when no config file is found.
        this.unitTestRun = unitTestRun;
    }
}
