/*
 * Uploads a variant's mapping.txt to the symbol store as a multipart form. onInit builds the
 * upload URL from the configured symbol-store host. onRun calls the parent's run first, then
 * locates the file under the build directory by flavor and build type. It posts the file along
 * with the app id, api token and build id held in inherited fields. A missing file is logged and
 * skipped rather than treated as an error.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

/**
 * This task is responsible for uploading mapping files generated
 * by R8 during compilation to our servers in order to deobfuscate the general obfuscation that may be present
 * in this app's methods and class names
 */
public class DeobfuscationArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {
    public static final String NAME = "deobfuscationArtifactUploadTask";
    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
        urlSymbolUpload = String.format(
                "https://%s/v2/store/proguard",
                context.getConfigStore().get("embrace", "services", "symbol-store", "host"));
    }

    @Override
    public void onRun() {
        super.onRun();

        try {
            logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.", appId, buildId));
            String mappingFilePath = String.format("%s/%s", getDeobfuscationFilesPath(), FILE_NAME_MAPPING_TXT);
            File mappingFile = FileUtils.getFileAtPath(mappingFilePath);
            // A null result is taken to mean there is no mapping file; the task logs this and
            // finishes without uploading or failing.
            if (mappingFile == null) {
                logger.info(String.format("Deobfuscation symbol mapping file could not be found at path: %s. Skipping artifact upload.", mappingFilePath));
            } else {
                uploadMappingFile(mappingFile);
                logger.info("Deobfuscation symbol mapping file was successfully uploaded.");
            }
        } catch (Exception e) {
            // Any failure, whether building the path, reading the file or running the upload
            // itself, fails the task with the cause attached.
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    private void uploadMappingFile(File file) throws IOException {
        // Four form fields: the three identifiers plus the file itself, which is sent under
        // KEY_MAPPING_FILE with the fixed name mapping.txt whatever its path on disk.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
                .build();

        executeUpload(requestBody);
    }

    private String getDeobfuscationFilesPath() {
        // For flavor "free" and build type "release" this gives free/release, so the file is read
        // from <buildDir>/outputs/mapping/free/release/mapping.txt. With no flavor the folder is
        // just <buildDir>/outputs/mapping/release.
        String mappingFileFolder = StringUtils.isBlank(variant.getFlavorName()) ?
                variant.getBuildType().getName() :
                String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
        // This is where R8 outputs the mapping.txt file needed to deobfuscate the released APK.
        return String.format("%s/outputs/mapping/%s", getProject().getBuildDir(), mappingFileFolder);
    }
}
