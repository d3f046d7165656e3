package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.BaseExtension;

import io.sentry.event.Event;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Android application projects built with ProjectBuilder on the stand-in SDK, with the plugin
 * applied after com.android.application as a build script applies it.
 */
public final class AndroidProjects {

    private static List<Event> SENTRY_EVENTS;

    private AndroidProjects() {
    }

    public static Project newApp(File dir) throws IOException {
        return newAndroidProject(dir, "com.android.application");
    }

    public static Project newAndroidProject(File dir, String androidPlugin) throws IOException {
        final String localProperties = "sdk.dir=" + System.getProperty("android.sdk.dir") + "\n";
        Files.writeString(dir.toPath().resolve("local.properties"), localProperties);
        // A subproject, as in an app's build: the root project's lazy init task cannot be created
        // under ProjectBuilder, and the plugin's whenTaskAdded realizes every task.
        final Project root = ProjectBuilder.builder().withProjectDir(dir).build();
        final File appDir = new File(dir, "app");
        Files.createDirectories(appDir.toPath());
        Files.writeString(appDir.toPath().resolve("local.properties"), localProperties);
        final Project project = ProjectBuilder.builder().withName("app").withProjectDir(appDir).withParent(root).build();
        project.getPluginManager().apply(androidPlugin);
        final BaseExtension android = (BaseExtension) project.getExtensions().getByName("android");
        android.setNamespace("io.example.app");
        android.compileSdkVersion(33);
        android.getDefaultConfig().setMinSdkVersion(21);
        project.getPluginManager().apply("io.embrace.swazzler");
        return project;
    }

    public static Project evaluatedApp(File dir) throws IOException {
        final Project project = newApp(dir);
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * The events the plugin sends through the Sentry client from now on; none leaves the JVM.
     */
    public static List<Event> sentryEvents() {
        if (SENTRY_EVENTS == null) {
            SENTRY_EVENTS = new ArrayList<>();
            io.sentry.Sentry.getStoredClient().addShouldSendEventCallback(event -> SENTRY_EVENTS.add(event) && false);
        }
        SENTRY_EVENTS.clear();
        return SENTRY_EVENTS;
    }

    /**
     * Writes the text to the file at the project-relative path, making its folders.
     */
    public static void write(Project project, String path, String text) throws IOException {
        final File file = project.file(path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }

    public static void run(Task task) {
        task.getActions().forEach(action -> action.execute(task));
    }
}
