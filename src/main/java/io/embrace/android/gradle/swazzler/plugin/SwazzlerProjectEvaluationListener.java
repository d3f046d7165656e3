/*
 * Gradle calls the listener for every project it evaluates, but it acts only when the context's
 * own project fails, sending that failure to Sentry wrapped in a SwazzlerException.
 * setAppSentryTags is a separate static entry point that sets tags on Sentry's process-wide stored
 * client.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.sentry.SentryClient;

import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Reports a failed evaluation of the plugin's project through Sentry; Gradle then fails the build.
 */
public class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {
    private final Context context;

    public SwazzlerProjectEvaluationListener(Context context) {
        this.context = context;
    }

    /**
     * Keeps the app's tags on the Sentry events sent from now on.
     */
    public static void setAppSentryTags(String apiToken, String appId, String variantName) {
        // Tags set on the stored client apply to events that client sends after this call.
        final SentryClient client = io.sentry.Sentry.getStoredClient();
        client.addTag("api_token", apiToken);
        client.addTag("app_id", appId);
        client.addTag("variant", variantName);
    }

    /**
     * Nothing is needed before evaluation.
     */
    @Override
    public void beforeEvaluate(Project project) {
    }

    @Override
    public void afterEvaluate(Project project, ProjectState state) {
        // Compares references, so only the context's own Project counts; other projects and
        // successful evaluations are ignored.
        if (project == context.getProject() && state.getFailure() != null) {
            Sentry.newInstance(context).sendException(
                    new SwazzlerException("The project evaluation failed.", state.getFailure()));
        }
    }
}
