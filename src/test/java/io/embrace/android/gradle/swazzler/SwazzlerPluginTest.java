/*
 * Checks how applying the plugin shapes a project. An evaluated application gets the extension and
 * its per-variant tasks, while a library gets only the class transform. A project without the
 * Android plugin fails to apply it. A task-name clash during registration is sent to Sentry as an
 * error before evaluation fails.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;

import io.sentry.event.Event;
import io.sentry.event.interfaces.ExceptionInterface;

import java.nio.file.Path;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.ProjectConfigurationException;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerPluginTest {
    @TempDir
    Path dir;

    @Test
    void applyRegistersExtensionAndVariantTasks() throws Exception {
        final Project project = AndroidProjects.evaluatedApp(dir.toFile());

        assertNotNull(project.getExtensions().findByName("embrace"));
        // Most names are for debug, but the upload task is looked up for release; each name is
        // passed as the assertion message so a failure says which task is missing.
        for (String task : new String[] {"buildSwazzlerConfigurationForDebug", "injectEmbraceResourcesDebug",
                "deobfuscationArtifactUploadTaskRelease", "generateEmbraceSwazzlingRulesForDebug",
                "cleanEmbraceSwazzlingRulesForDebug", "cleanEmbraceProjectForDebug", "transformClassesWithSwazzleForDebug"}) {
            assertNotNull(project.getTasks().findByName(task), task);
        }
    }

    @Test
    void libraryGetsTheTransformOnly() throws Exception {
        final Project library = AndroidProjects.newAndroidProject(dir.toFile(), "com.android.library");
        ((ProjectInternal) library).evaluate();

        assertNotNull(library.getTasks().findByName("transformClassesWithSwazzleForDebug"));
        assertNull(library.getTasks().findByName("buildSwazzlerConfigurationForDebug"));
    }

    @Test
    void applyingWithoutAndroidFails() {
        final Project project = ProjectBuilder.builder().build();
        // The plugin's own exception can be wrapped by Gradle's apply failure, so the whole cause
        // chain is searched for it.
        final Exception failure = assertThrows(Exception.class, () -> project.getPluginManager().apply("io.embrace.swazzler"));
        assertTrue(Throwables.getCausalChain(failure).stream().anyMatch(SwazzlerException.class::isInstance));
    }

    @Test
    void registrationFailureIsReportedThenFailsTheBuild() throws Exception {
        final Project project = AndroidProjects.newApp(dir.toFile());
        // Taking, before evaluation, the name the plugin registers for the debug configuration
        // task makes that registration fail during evaluate.
        project.getTasks().create("buildSwazzlerConfigurationForDebug");
        // Called after the clash is set up and before evaluate; the call clears earlier events, so
        // only those raised during evaluation are checked.
        final List<Event> events = AndroidProjects.sentryEvents();

        assertThrows(ProjectConfigurationException.class, () -> ((ProjectInternal) project).evaluate());
        // The error event must carry the exception interface and name the clashing task in its
        // message.
        assertTrue(events.stream().anyMatch(event -> event.getLevel() == Event.Level.ERROR
                && event.getSentryInterfaces().containsKey(ExceptionInterface.EXCEPTION_INTERFACE)
                && event.getMessage().contains("buildSwazzlerConfigurationForDebug")), events::toString);
    }
}
