/*
 * Loads the swazzle directives from YAML resources into maps of class and interface directives
 * keyed by name, together with the method suffix and version read from the config store.
 * buildManifest creates the instance, lists every file under the configured manifest directory,
 * parses each file into a map and hands it to register. register uses getDirectiveType to choose
 * between ClassDirective and InterfaceDirective, and each directive is built with a reference back
 * to this manifest.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

public final class SwazzleManifest {
    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    // Bitwise constants used with bitwise operators
    static final int DIRECTIVE_TYPE_UNKNOWN = 0x0;
    /**
     * CLASS and INTERFACE are distinct bits, so a directive carrying both keys is recorded with
     * both bits set and can be detected as a conflict.
     */
    static final int DIRECTIVE_TYPE_CLASS = 0x1;
    static final int DIRECTIVE_TYPE_INTERFACE = 0x2;

    final String methodSuffix;
    final String version;
    final Map<String, ClassDirective> classes;
    final Map<String, InterfaceDirective> interfaces;

    public SwazzleManifest(Context context) throws SwazzleManifestException {
        Validate.notNull(context, "Context is null.");

        try {
            // Both values must be present and non-blank; a missing or blank one aborts
            // construction, and ConfigStore lookup failures are rewrapped below.
            methodSuffix = (String) context.getConfigStore().get("swazzler", "method-suffix");
            version = (String) context.getConfigStore().get("embrace", "version");

            if (StringUtils.isBlank(methodSuffix)) throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            if (StringUtils.isBlank(version)) throw new SwazzleManifestException("Swazzle version is null or blank.");

            classes = new HashMap<>();
            interfaces = new HashMap<>();
        } catch (ConfigStoreException e) {
            throw new SwazzleManifestException(
                    "An exception was thrown while generating SwazzleManifest instance.", e);
        }
    }

    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) throw new IllegalArgumentException("Directive map is null.");

        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                final ClassDirective clazz = new ClassDirective(this, directive);
                // A later directive with the same name replaces the earlier one; a directive with
                // neither type key or with both falls to the default branch and throws.
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                final InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    public Map<String, ClassDirective> getClasses() {
        return classes;
    }

    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    public String getMethodSuffix() {
        return methodSuffix;
    }

    public String getVersion() { return version; }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }

    public static SwazzleManifest buildManifest(Context context) throws SwazzleManifestException {
        final long startTime = System.currentTimeMillis();
        final ConfigStore configStore = context.getConfigStore();
        final SwazzleManifest manifest = new SwazzleManifest(context);

        try {
            // Resource paths are listed from the manifest-dir config value and read with a leading
            // slash so they resolve from the resource root; files are registered in the order
            // listed.
            for (String path : FileUtils.getResourceFiles((String) configStore.get("swazzler", "manifest-dir"))) {
                // Each YAML file must parse to a map; an empty file yields null, which register
                // rejects with IllegalArgumentException.
                Map<String, Object> directive = new Yaml().load(FileUtils.readFileFromResources("/" + path));
                manifest.register(directive);
            }

            logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startTime));
            return manifest;
        } catch (ConfigStoreException | IOException e) {
            throw new SwazzleManifestException("An exception was thrown while building the "
                    + "SwazzleManifest instance using the values in the ConfigStore", e);
        }
    }

    // Basic bitwise utility to determine the directive type
    static int getDirectiveType(Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;

        // A key mapped to null counts as absent.
        if (directive.get("class") != null) directiveType |= DIRECTIVE_TYPE_CLASS;
        if (directive.get("interface") != null) directiveType |= DIRECTIVE_TYPE_INTERFACE;

        // Example: a map with both keys gives 0x3 with a bit count of 2, so UNKNOWN; one with only
        // "class" gives 0x1 and is returned as is; one with neither gives 0.
        return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }
}
