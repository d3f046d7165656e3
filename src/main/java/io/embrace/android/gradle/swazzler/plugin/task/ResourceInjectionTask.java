/*
 * Generates an Android string-resource file, build_info.xml, for the variant. It holds the app id,
 * the optional SDK config in Base64, the build id, the build type and any flavor.
 * writeBuildInfoFile deletes earlier copies for all variants, registers the file as a generated
 * resource folder built by this task, then writes the XML from buildFile. buildFile creates the
 * shared doc field that buildElement needs, so buildElement works only after buildFile has begun.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.file.ConfigurableFileCollection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "injectEmbraceResources";
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_STRING = "string";

    private static final String BUILD_INFO_APP_ID = "emb_app_id";
    private static final String BUILD_INFO_SDK_CONFIG = "emb_sdk_config";
    private static final String BUILD_INFO_BUILD_ID = "emb_build_id";
    private static final String BUILD_INFO_BUILD_TYPE = "emb_build_type";
    private static final String BUILD_INFO_BUILD_FLAVOR = "emb_build_flavor";
    private static final String FILE_BUILD_INFO_XML = "build_info.xml";

    /**
     * Set by writeBuildInfoFile before buildFile reads it.
     */
    private String buildId;
    /**
     * Replaced by a fresh document on each buildFile call.
     */
    private Document doc = null;


    @Override
    public void onRun() {
        try {
            writeBuildInfoFile();
        } catch (FileNotFoundException | UnsupportedEncodingException | TransformerException | ParserConfigurationException e) {
            throw new TaskException("The build info file generation failed ", e);
        }
    }

    private void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException, TransformerException, ParserConfigurationException {

        buildId = context.getBuildInfo(variant).getBuildId();
        if (StringUtils.isBlank(buildId)) {
            throw new TaskException("Build ID has not been defined.");
        }

        String buildDirPath = getProject().getBuildDir().getPath();
        String generatedResPath = buildDirPath + "/generated/embrace/res";
        // E.g. variant "freeRelease" gives
        // <buildDir>/generated/embrace/res/freeRelease/values/build_info.xml.
        final String generatedResFile = String.format("%s/%s/%s/%s", generatedResPath, variant.getName(), "values", FILE_BUILD_INFO_XML);

        // Removes build_info.xml for every application variant, not only this one. Gradle's all
        // also applies the action to variants added later. An IOException is only logged at debug
        // level.
        androidExtension.getApplicationVariants().all(applicationVariant -> {
            try {
                final String buildInfo = String.format("%s/%s/%s/%s", generatedResPath, applicationVariant.getName(), "values", FILE_BUILD_INFO_XML);
                Files.deleteIfExists(Paths.get(buildInfo));
            } catch (IOException e) {
                logger.debug("No build info file found to be removed.");
            }
        });


        final File buildInfoFile = new File(generatedResFile);

        //noinspection ResultOfMethodCallIgnored
        buildInfoFile.getParentFile().mkdirs();

        try {
            // builtBy(this) ties the registered files to this task, so anything consuming the
            // generated resources depends on it.
            final ConfigurableFileCollection extraFileCollection = context.getProject().files(buildInfoFile).builtBy(this);
            variant.registerGeneratedResFolders(extraFileCollection);

        } catch (Exception e) {
            // Only the cause's message is kept; the original exception is not attached.
            throw new TaskException("Failed to register Embrace generated resource folder: " + e.getLocalizedMessage());
        }

        try (PrintWriter writer = new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(buildFile());

        }
        logger.info(String.format("Successfully added build info file %s", generatedResFile));
    }

    /**
     * Builds a <resources> root with a timestamp comment and one <string> per value. The SDK
     * config and flavor are added only when non-empty. The DOM is serialized as indented UTF-8 XML
     * with standalone="no".
     */
    private String buildFile() throws TaskException, ParserConfigurationException, TransformerException {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // Creates root element
        final Element root = doc.createElement("resources");
        doc.appendChild(root);

        // Adds timestamp
        Comment comment = doc.createComment(String.format("This file is automatically generated by Embrace at %s", formatTimestampForEmbraceFile()));
        root.appendChild(comment);

        // Builds app_id element
        root.appendChild(buildElement(BUILD_INFO_APP_ID, context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant).getAppId()));

        // Builds sdk_config json element
        String sdkConfig = context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant).getSdkConfig();
        if (sdkConfig != null && !sdkConfig.isEmpty()) {
            // Encoded so arbitrary JSON fits in a string resource, e.g. "{}" becomes "e30=".
            sdkConfig = new String(Base64.getEncoder().encode(sdkConfig.getBytes(StandardCharsets.UTF_8)));
            root.appendChild(buildElement(BUILD_INFO_SDK_CONFIG, sdkConfig));
        }

        // Builds buildId element
        root.appendChild(buildElement(BUILD_INFO_BUILD_ID, buildId));

        // Builds buildType element
        root.appendChild(buildElement(BUILD_INFO_BUILD_TYPE, variant.getBuildType().getName()));

        // Builds flavor element
        if (variant.getFlavorName() != null && !variant.getFlavorName().isEmpty()) {
            root.appendChild(buildElement(BUILD_INFO_BUILD_FLAVOR, variant.getFlavorName()));
        }

        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        final StringWriter writer = new StringWriter();
        final StreamResult result = new StreamResult(writer);
        doc.setXmlVersion("1.0");

        Properties properties = new Properties();
        properties.setProperty(OutputKeys.ENCODING, "UTF-8");
        properties.setProperty(OutputKeys.INDENT, "yes");
        properties.setProperty(OutputKeys.STANDALONE, "no");
        transformer.setOutputProperties(properties);
        transformer.transform(new DOMSource(doc.getDocumentElement()), result);

        return writer.toString();
    }

    /**
     * Makes <string name="attKey">value</string>, e.g. ("emb_build_type", "release") gives <string
     * name="emb_build_type">release</string>. A null value leaves the element empty. It fails if
     * doc has not been created.
     */
    private Element buildElement(String attKey, String value) {
        if (doc == null) {
            throw new NullPointerException("Build info file is null");
        }

        final Element element = doc.createElement(ATTRIBUTE_STRING);
        element.setAttribute(ATTRIBUTE_NAME, attKey);

        if (value != null) {
            element.setTextContent(value);
        }

        return element;
    }

    private String formatTimestampForEmbraceFile() {
        // Local time in the default locale, e.g. "2000-01-31 13:05:09" in form; a new formatter is
        // made per call.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Date date = new Date(System.currentTimeMillis());

        return formatter.format(date);
    }
}
