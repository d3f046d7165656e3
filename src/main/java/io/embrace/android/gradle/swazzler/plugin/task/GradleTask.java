package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Base of the plugin's per-variant tasks: holds the context, the Android extension and the
 * variant, and runs onRun as the task's action.
 */
public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends DefaultTask {

    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    /**
     * Called once the fields are set, while the task is created.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
    }

    public abstract void onRun();

    @TaskAction
    public void runTask() {
        onRun();
    }

    /**
     * Creates the task name + capitalized variant name, e.g. "injectEmbraceResourcesDebug".
     */
    @SuppressWarnings("unchecked")
    public static <T extends GradleTask> T createTaskForVariant(Context context,
                                                                String name,
                                                                Class<T> type,
                                                                AppExtension androidExtension,
                                                                ApplicationVariant variant) {
        final T task = context.getProject().getTasks().create(name + StringUtils.capitalize(variant.getName()), type);
        task.context = context;
        task.androidExtension = androidExtension;
        task.variant = variant;
        try {
            task.onInit(context, androidExtension, variant);
        } catch (ConfigStoreException e) {
            throw new TaskException("Failed initializing Gradle task: " + task.getName(), e);
        }
        return task;
    }
}
