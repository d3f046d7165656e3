package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * The clean step of the smart swazzling rules chain: it depends on the project's clean task, so
 * the rules are generated from a full build.
 */
public class EmbraceProjectCleanTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "cleanEmbraceProjectFor";

    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

    @Override
    public void onRun() {
        logger.info(String.format("Project cleaned for variant %s.", variant.getName()));
    }
}
