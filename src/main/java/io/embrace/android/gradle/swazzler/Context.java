/*
 * Holds the shared state for one plugin run: the config store, Gradle project, extension,
 * per-variant Embrace configuration, an HTTP client, the rules builder and the swazzle manifest,
 * plus a map of BuildInfo records per variant. The constructor validates its four inputs, then
 * builds the rules builder and the manifest, and both of them receive this instance. Callers read
 * everything through the getters once construction finishes.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/** Represents the context of the executing build */
public final class Context {
    private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";
    private static final Logger logger = Logger.newLogger(Context.class);

    final ConfigStore configStore;
    final Project project;
    final SwazzlerExtension swazzlerExtension;
    final ConfigEmbraceSwazzler configEmbraceSwazzler;
    final SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder;
    final SwazzleManifest swazzleManifest;
    final boolean isDebugMode;
    final Map<BaseVariant, BuildInfo> buildInfos;
    final OkHttpClient okHttpClient;

    public Context(ConfigStore configStore, Project project, SwazzlerExtension swazzlerExtension, ConfigEmbraceSwazzler configEmbraceSwazzler) {
        Validate.notNull(configStore, "ConfigStore is null.");
        Validate.notNull(project, "Project is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");
        Validate.notNull(configEmbraceSwazzler, "ConfigEmbraceSwazzler is null.");

        // True only when the EMBRACE_SWAZZLER_MODE environment variable is exactly "DEBUG"; an
        // unset variable or "debug" in lower case gives false.
        isDebugMode = "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
        buildInfos = new HashMap<>();
        this.configStore = configStore;
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
        this.configEmbraceSwazzler = configEmbraceSwazzler;
        smartSwazzlingRulesBuilder = new SmartSwazzlingRulesBuilder(this);
        okHttpClient = new OkHttpClient();
        // Kept last because buildManifest reads the config store through this object, so
        // configStore must already be assigned; the manifest is loaded once here for the whole
        // run.
        swazzleManifest = SwazzleManifest.buildManifest(this);
    }

    public ConfigStore getConfigStore() { return configStore; }

    public Project getProject() { return project; }

    public SwazzlerExtension getSwazzlerExtension() { return swazzlerExtension; }

    public ConfigEmbraceSwazzler getConfigEmbraceSwazzler() { return configEmbraceSwazzler; }

    public OkHttpClient getOkHttpClient() { return okHttpClient; }

    public SmartSwazzlingRulesBuilder getSmartSwazzlingRulesBuilder() { return smartSwazzlingRulesBuilder; }

    public SwazzleManifest getSwazzleManifest() { return swazzleManifest; }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public BuildInfo getBuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        // Returns null when no BuildInfo has been registered for the variant.
        return buildInfos.get(variant);
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // Keyed by the variant the BuildInfo reports, so registering a second one for the same
        // variant replaces the first.
        buildInfos.put(buildInfo.getVariant(), buildInfo);
        logger.info(String.format("Registered BuildInfo: %s.", buildInfo));
    }
}
