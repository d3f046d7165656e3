/*
 * Covers how the per-variant configuration task finds app settings and how the injection task
 * turns them into resources. A config file in the variant's source set wins over the one in main,
 * and its values end up in a generated build_info.xml. Without any file, the extension's appId and
 * apiToken are used, and broken files fail the task. Deprecated network and session blocks still
 * apply but are reported to Sentry as warnings. Tasks are run by calling their actions directly,
 * so their dependencies do not run.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.AndroidProjects.run;
import static io.embrace.android.gradle.swazzler.AndroidProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.AndroidProjects;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.sentry.event.Event;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantConfigurationTest {
    @TempDir
    Path dir;

    @Test
    void variantConfigFileWinsAndIsInjectedAsResources() throws Exception {
        final Project project = AndroidProjects.evaluatedApp(dir.toFile());
        write(project, "src/main/embrace-config.json", "{\"app_id\": \"mainId\", \"api_token\": \"token\"}");
        write(project, "src/debug/embrace-config.json", "{\"app_id\": \"debugId\", \"api_token\": \"token\", \"sdk_config\": {\"level\": 1}}");

        final Task configuration = project.getTasks().getByName("buildSwazzlerConfigurationForDebug");
        final Task injection = project.getTasks().getByName("injectEmbraceResourcesDebug");
        // Configuration must run before BuildConfig generation, and injection before resource
        // merging, so the values exist when those Android tasks read them.
        assertTrue(project.getTasks().getByName("generateDebugBuildConfig").getTaskDependencies().getDependencies(null).contains(configuration));
        assertTrue(project.getTasks().getByName("mergeDebugResources").getTaskDependencies().getDependencies(null).contains(injection));
        run(configuration);
        // Running the configuration also sets the app id as a tag on the shared Sentry client, so
        // later events carry it.
        assertEquals("debugId", io.sentry.Sentry.getStoredClient().getTags().get("app_id"));
        run(injection);

        final String debugInfo = Files.readString(project.getBuildDir().toPath().resolve("generated/embrace/res/debug/values/build_info.xml"));
        assertTrue(debugInfo.contains("<string name=\"emb_app_id\">debugId</string>"), debugInfo);
        // sdk_config is stored as Base64 of its JSON written compactly, without the spaces the
        // file has.
        assertTrue(debugInfo.contains("<string name=\"emb_sdk_config\">"
                + Base64.getEncoder().encodeToString("{\"level\":1}".getBytes(StandardCharsets.UTF_8)) + "</string>"), debugInfo);
        // The build id is generated, so only its shape (one or more word characters) is checked.
        assertTrue(debugInfo.matches("(?s).*<string name=\"emb_build_id\">\\w+</string>.*"), debugInfo);
        assertTrue(debugInfo.contains("<string name=\"emb_build_type\">debug</string>"), debugInfo);
        // Release has no file of its own, so the main one applies.
        run(project.getTasks().getByName("buildSwazzlerConfigurationForRelease"));
        run(project.getTasks().getByName("injectEmbraceResourcesRelease"));
        final String releaseInfo = Files.readString(project.getBuildDir().toPath().resolve("generated/embrace/res/release/values/build_info.xml"));
        assertTrue(releaseInfo.contains("<string name=\"emb_app_id\">mainId</string>"), releaseInfo);
    }

    @Test
    void brokenOrIncompleteConfigurationFailsTheBuild() throws Exception {
        final Project project = AndroidProjects.evaluatedApp(dir.toFile());
        final SwazzlerExtension extension = project.getExtensions().getByType(SwazzlerExtension.class);
        final Task configuration = project.getTasks().getByName("buildSwazzlerConfigurationForDebug");

        // With no file and an empty extension, the app id is checked first and then the token;
        // once both are set the task passes.
        assertFails(configuration, "appId cannot be null");
        extension.getAppId().set("extensionId");
        assertFails(configuration, "apiToken cannot be null");
        extension.getApiToken().set("token");
        run(configuration);

        // A file that exists is never replaced by the extension's values.
        write(project, "src/main/embrace-config.json", "{\"app_id\": ");
        assertFails(configuration, "An error occurred trying to read Embrace config file");
        // Missing keys are reported under the file's key names, such as api_token, even though the
        // extension holds a token.
        write(project, "src/main/embrace-config.json", "{\"app_id\": \"fileId\"}");
        assertFails(configuration, "api_token cannot be null");
        write(project, "src/main/embrace-config.json", "");
        // An empty file fails rather than being treated as missing.
        assertFails(configuration, "exists but is empty");
    }

    @Test
    void deprecatedBlocksApplyAndWarn() throws Exception {
        final Project project = AndroidProjects.newApp(dir.toFile());
        // Applied as a script before evaluation, as a build would apply it; the old-style network
        // and session blocks sit inside the extension block.
        write(project, "embrace.gradle", "embrace {\n  appId = 'scriptId'\n  apiToken = 'token'\n"
                + "  network {\n    defaultCaptureLimit = 5\n  }\n  session {\n    maxSessionSeconds = 60\n  }\n}\n");
        project.apply(Map.of("from", "embrace.gradle"));
        ((ProjectInternal) project).evaluate();
        final SwazzlerExtension extension = project.getExtensions().getByType(SwazzlerExtension.class);
        assertEquals(5, extension.getNetwork().getDefaultCaptureLimit());
        assertEquals(60, extension.getSession().getMaxSessionSeconds());

        // Collected only from the configuration run, which is where the deprecation warnings are
        // sent.
        final List<Event> events = AndroidProjects.sentryEvents();
        run(project.getTasks().getByName("buildSwazzlerConfigurationForDebug"));
        assertEquals(List.of("Deprecated config detected. Using Networking configuration via the Embrace extension.",
                "Deprecated config detected. Using Session configuration via the Embrace extension."),
                events.stream().map(Event::getMessage).collect(Collectors.toList()));
        assertEquals(Event.Level.WARNING, events.get(0).getLevel());
        // Warnings carry the extension's app id, set by the script, as a tag.
        assertEquals("scriptId", events.get(0).getTags().get("app_id"));
    }

    /**
     * Runs the task expecting a TaskException whose message contains the given text; the full
     * message is shown on failure.
     */
    private static void assertFails(Task task, String message) {
        final TaskException failure = assertThrows(TaskException.class, () -> run(task));
        assertTrue(failure.getMessage().contains(message), failure.getMessage());
    }
}
