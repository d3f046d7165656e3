/*
 * Gradle task that, when run, saves the smart swazzling rules file through the rules builder held
 * by the shared context.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

public class SwazzlingRulesGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {


    public static final String NAME = "generateEmbraceSwazzlingRulesFor";

    private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

    public SwazzlingRulesGeneratorTask() {
        // Intentionally left blank
    }

    @Override
    public void onRun() {
        logger.info("Generating smart swazzling rules file.");
        // Where the rules come from and where the file is written are decided by the builder, not
        // by this task.
        context.getSmartSwazzlingRulesBuilder().saveSwazzlingRules();
    }
}
