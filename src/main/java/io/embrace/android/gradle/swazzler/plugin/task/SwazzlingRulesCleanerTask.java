/*
 * Gradle task that, when run, deletes the smart swazzling rules file through the rules builder
 * held by the shared context.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

public class SwazzlingRulesCleanerTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "cleanEmbraceSwazzlingRulesFor";

    private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    public SwazzlingRulesCleanerTask() {
        // Intentionally left blank
    }

    @Override
    public void onRun() {
        logger.info("Deleting existing swazzling rules.");
        // What file is removed, and how a missing file is handled, are decided by the builder, not
        // by this task.
        context.getSmartSwazzlingRulesBuilder().deleteSwazzlingRulesFile();
    }
}
