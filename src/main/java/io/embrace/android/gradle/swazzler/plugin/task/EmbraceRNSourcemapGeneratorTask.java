/*
 * Uploads a React Native JavaScript bundle and its source map for a non-debuggable variant. onInit
 * builds the upload URL from the configured symbol-store host. onRun first runs the base checks,
 * which fill appId, apiToken and buildId. It then finds both files, puts their full text into one
 * JSON object, gzips it to sourcemap.json under the build outputs and posts that file as a
 * multipart form. Failures after the base checks are logged as warnings and never fail the build.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.json.simple.JSONObject;

public class EmbraceRNSourcemapGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "embraceRNSourcemapGeneratorFor";

    private static final String FILE_NAME_SOURCE_MAP_JSON = "sourcemap.json";

    private static final String SOURCE_MAP_NAME = "android-embrace.bundle.map";

    private static final String KEY_NAME_BUNDLE = "bundle";
    private static final String KEY_NAME_SOURCE_MAP = "sourcemap";

    private static final String GENERATED_ASSETS_FOLDERS = "generatedAssetsFolders";
    private static final String REACT_PROPERTY = "react";
    private static final String BUNDLE_ASSET_NAME = "bundleAssetName";
    private static final String DEFAULT_BUNDLE_NAME = "index.android.bundle";


    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

    public EmbraceRNSourcemapGeneratorTask() {
        // Intentionally left blank
    }

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
        urlSymbolUpload = String.format("https://%s/v2/store/sourcemap", context.getConfigStore().get("embrace", "services", "symbol-store", "host"));
    }

    @Override
    public void onRun() {
        // Must come first: it fills appId, apiToken and buildId used by the log line and the
        // upload, and its TaskException is outside the try below, so missing credentials fail the
        // task.
        super.onRun();

        // Checked after the base checks, so a debuggable variant with a blank app id or token
        // still fails before being skipped.
        if (variant.getBuildType().isDebuggable()) {
            logger.warn(String.format("The variant %s is debuggable, skipping bundle upload", variant.getName()));
            return;
        }

        try {
            logger.info(String.format("Starting React native artifacts upload task {app-id=%s, build-id=%s}.", appId, buildId));

            File bundleFile = getBundleFile();
            File sourceMapFile = getSourceMapFile();

            // Neither file is checked for existence here; a missing file surfaces later as an
            // IOException from readFile and ends up in the catch below.
            if (bundleFile == null) {
                throw new IllegalArgumentException("Bundle file cannot be null.");
            }

            if (sourceMapFile == null) {
                throw new IllegalArgumentException("SourceMap file cannot be null.");
            }

            uploadBundleFiles(generateBundleZipFile(bundleFile, sourceMapFile));
            logger.info("React native files were successfully uploaded.");
        } catch (Exception e) {
            logger.warn("React native files were not uploaded.", e);
        }
    }

    private File getSourceMapFile() {
        String buildDirPath = getProject().getBuildDir().getPath();
        String sourceMapsDirPath = String.format("%s/generated/sourcemaps", buildDirPath);
        // Resolves to <buildDir>/generated/sourcemaps/android-embrace.bundle.map.
        return FileUtils.getFileAtPath(String.format("%s/%s", sourceMapsDirPath, SOURCE_MAP_NAME));
    }

    /**
     * Starts from the default name index.android.bundle and an empty directory. The project's
     * "react" map may give the directory (key jsBundleDir plus the capitalized variant name, e.g.
     * jsBundleDirRelease for "release") and the asset name. Only if no directory was found does it
     * try the project property bundleReleaseJsAndAssets as a Task and use its
     * generatedAssetsFolders. With nothing found, Paths.get("", name) yields the relative path
     * index.android.bundle.
     */
    private File getBundleFile() {
        String bundleAssetName = DEFAULT_BUNDLE_NAME;
        String jsBundleDir = "";
        String bundleJsAssetsName = String.format("bundle%sJsAndAssets", StringUtils.capitalize(variant.getName()));
        String jsBundleDirName = String.format("jsBundleDir%s", StringUtils.capitalize(variant.getName()));

        // react project configuration
        if (getProject().hasProperty(REACT_PROPERTY)) {
            // Unchecked cast: a "react" property that is not a Map throws ClassCastException,
            // which onRun catches and logs.
            final Map<String, ?> reactProps = (Map<String, ?>) getProject().property(REACT_PROPERTY);

            if (reactProps != null && reactProps.containsKey(jsBundleDirName))
                jsBundleDir = reactProps.get(jsBundleDirName).toString();

            if (reactProps != null && reactProps.containsKey(BUNDLE_ASSET_NAME))
                bundleAssetName = reactProps.get(BUNDLE_ASSET_NAME).toString();
        }

        // react native task configuration
        if (jsBundleDir.equals("") && getProject().hasProperty(bundleJsAssetsName)) {
            final Task task = (Task) getProject().property(bundleJsAssetsName);

            if (task.hasProperty(GENERATED_ASSETS_FOLDERS)) {
                final FileCollection generatedAssetsFolders = (FileCollection) task.property(GENERATED_ASSETS_FOLDERS);
                logger.info("A custom bundle path wasn't found, it will be retrieved from the assets folder.");
                jsBundleDir = generatedAssetsFolders.getAsPath();
            }
        }

        final Path bundleFilePath = Paths.get(jsBundleDir, bundleAssetName);
        logger.info(String.format("Bundle file path: %s", bundleFilePath));

        return bundleFilePath.toFile();
    }

    @SuppressWarnings("checkstyle:EmptyBlock")
    private String readFile(File file) throws IOException {
        try (FileInputStream stream = new FileInputStream(file)) {
            final FileChannel fc = stream.getChannel();
            final MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return StandardCharsets.UTF_8.decode(bb).toString();
        }
    }

    private void uploadBundleFiles(File jsonFile) throws IOException {
        // Sends app id, API token and build id as form fields. The gzipped JSON goes in the "file"
        // part under the name sourcemap.json, with the media type from HttpConstants.
        final RequestBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId)
            .addFormDataPart(KEY_API_TOKEN, apiToken)
            .addFormDataPart(KEY_BUILD_ID, buildId)
            .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_SOURCE_MAP_JSON, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, jsonFile))
            .build();

        executeUpload(requestBody);
    }

    /**
     * Builds {"bundle": <bundle text>, "sourcemap": <map text>}, gzips its UTF-8 bytes in memory
     * and writes them to the variant's output folder. The returned file is overwritten on each
     * run. Both inputs are held fully in memory. Any failure, including creating the output
     * stream, becomes a TaskException.
     */
    private File generateBundleZipFile(File bundleFile, File sourceMapFile) throws TaskException {
        final JSONObject bundleJson = new JSONObject();
        // E.g. flavor "free" and build type "release" give
        // <buildDir>/outputs/embrace/free/release/sourcemap.json.
        File bundle = new File(String.format("%s/%s", getBundleFilesPath(), FILE_NAME_SOURCE_MAP_JSON));

        //noinspection ResultOfMethodCallIgnored
        bundle.getParentFile().mkdirs();

        try (FileOutputStream stream = new FileOutputStream(bundle)) {
            bundleJson.put(KEY_NAME_BUNDLE, readFile(bundleFile));
            bundleJson.put(KEY_NAME_SOURCE_MAP, readFile(sourceMapFile));

            // The initial capacity is the uncompressed length in chars, only a sizing hint; the
            // buffer grows if needed.
            ByteArrayOutputStream os = new ByteArrayOutputStream(bundleJson.toString().length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(bundleJson.toString().getBytes(StandardCharsets.UTF_8));
            // Closing the gzip stream writes its trailer, so it must happen before toByteArray or
            // the output would be truncated.
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();

            stream.write(compressed);
        } catch (Exception e) {
            throw new TaskException("Failed generating bundle zip file.", e);
        }

        return bundle;
    }

    private String getBundleFilesPath() {
        // Without a flavor only the build type is used, e.g. "release"; with flavor "free" the
        // folder is "free/release".
        String bundleFileFolder = StringUtils.isBlank(variant.getFlavorName()) ? variant.getBuildType().getName() : String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
        return String.format("%s/outputs/embrace/%s", getProject().getBuildDir(), bundleFileFolder);
    }
}
