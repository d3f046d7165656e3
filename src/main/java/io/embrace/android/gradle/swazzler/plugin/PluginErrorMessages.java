/*
 * Builds the user-facing messages as plain strings; only the refusal message takes arguments, and
 * it puts both the token and the app id into the text.
 */
package io.embrace.android.gradle.swazzler.plugin;

/**
 * Texts a user reads when an upload cannot start or the symbol store refuses it.
 */
public final class PluginErrorMessages {

    private PluginErrorMessages() {
    }

    public static String getNotSetAppIdError() {
        return "The Embrace app id is not set. Declare app_id in embrace-config.json or appId in the embrace block of build.gradle.";
    }

    public static String getNotSetApiTokenError() {
        return "The Embrace API token is not set. Declare api_token in embrace-config.json or apiToken in the embrace block of build.gradle.";
    }

    /**
     * The arguments fill the format in reverse order: apiToken goes into the first slot, appId
     * into the second.
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        return String.format("The symbol store refused the API token %s for app id %s. Check that both are correct.", apiToken, appId);
    }
}
