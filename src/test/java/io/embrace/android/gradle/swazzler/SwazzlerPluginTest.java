package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerPluginTest {
    @TempDir
    Path dir;

    @Test
    void applyRegistersExtensionAndVariantTasks() throws Exception {
        final Project project = AndroidProjects.evaluatedApp(dir.toFile());

        assertNotNull(project.getExtensions().findByName("embrace"));
        for (String task : new String[] {"buildSwazzlerConfigurationForDebug", "injectEmbraceResourcesDebug",
                "deobfuscationArtifactUploadTaskRelease", "generateEmbraceSwazzlingRulesForDebug",
                "cleanEmbraceSwazzlingRulesForDebug", "cleanEmbraceProjectForDebug", "transformClassesWithSwazzleForDebug"}) {
            assertNotNull(project.getTasks().findByName(task), task);
        }
    }
}
