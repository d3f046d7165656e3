/*
 * Base for variant tasks that upload artifacts. onRun reads the variant's app id and API token,
 * plus its build id, into package-visible fields and rejects blank values. Subclasses call
 * super.onRun before using them. executeUpload posts a request body to urlSymbolUpload, which
 * subclasses must set beforehand, tagged with the app id header.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public abstract class GradleUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);
    /**
     * Multipart form field names shared with subclasses.
     */
    static final String KEY_APP_ID = "app";
    static final String KEY_API_TOKEN = "token";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";
    static final String HEADER_APP_ID = "X-EM-AID";

    String appId;
    String apiToken;
    String buildId;
    String urlSymbolUpload;

    public GradleUploadTask() {
        // Intentionally blank
    }

    @Override
    public void onRun() {

        try {
            // Any failure fetching the variant configuration, such as a missing entry, is rethrown
            // as a TaskException with this generic message.
            appId = context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant).getAppId();
            apiToken = context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant).getApiToken();

        } catch (Exception e) {
            throw new TaskException("App id or api token is null or blank.", e);
        }

        buildId = context.getBuildInfo(variant).getBuildId();
        // Checked in order: app id, then token, then build id; only the first blank value is
        // reported. A blank build id throws directly without an error log.
        String errorMsg = null;
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(buildId)) {
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    /**
     * Blocks until the response arrives; try-with-resources closes it. On a non-success code, 403
     * throws with the invalid-token message, while any other code only logs a warning so the task
     * carries on.
     */
    void executeUpload(RequestBody requestBody) throws IOException {
        final Request request = new Request.Builder()
            .url(urlSymbolUpload)
            .addHeader(HEADER_APP_ID, appId)
            .post(requestBody)
            .build();
        try (final Response response = context.getOkHttpClient().newCall(request).execute()) {

            if (!response.isSuccessful()) {
                String errorMsg = null;
                if (response.code() == 403) {
                    errorMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
                }
                if (errorMsg != null) {
                    logger.error(errorMsg);
                    throw new TaskException(errorMsg);
                }
                logger.warn(String.format("Upload service did not return a successful response code: %d. Skipping artifact upload.", response.code()));
            }
        }
    }
}
