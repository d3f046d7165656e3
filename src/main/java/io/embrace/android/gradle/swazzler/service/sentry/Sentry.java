package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

/**
 * Reports the plugin's failures and warnings through the Sentry client. The client finds its DSN
 * the library's own way (the sentry.dsn system property or SENTRY_DSN); with none it sends
 * nothing. Tags set through the shared client (see SwazzlerProjectEvaluationListener) go with
 * every event.
 */
public final class Sentry {
    private static final Logger logger = Logger.newLogger(Sentry.class);

    private final Context context;

    private Sentry(Context context) {
        this.context = context;
    }

    public static Sentry newInstance(Context context) {
        return new Sentry(context);
    }

    public void sendException(Exception exception) {
        send(new EventBuilder()
                .withMessage(exception.getMessage())
                .withLevel(Event.Level.ERROR)
                .withRelease(context.getSwazzleManifest().getVersion())
                .withSentryInterface(new ExceptionInterface(exception)));
    }

    public void sendEvent(Event.Level level, String message, String appId, String version, String variantName) {
        send(new EventBuilder()
                .withMessage(message)
                .withLevel(level)
                .withRelease(version)
                .withTag("app_id", appId)
                .withTag("variant", variantName));
    }

    private void send(EventBuilder eventBuilder) {
        try {
            io.sentry.Sentry.getStoredClient().sendEvent(eventBuilder);
        } catch (Exception e) {
            // Reporting must never hide the failure being reported.
            logger.info("Failed sending the event to Sentry.", e);
        }
    }
}
