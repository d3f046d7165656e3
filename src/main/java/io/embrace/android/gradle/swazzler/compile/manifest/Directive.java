/*
 * Parses one manifest directive map into a type name and a method list, and throws
 * SwazzleManifestException at the first absent, blank or non-text value.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One swazzle directive of the manifest: the type it applies to, by binary name (e.g.
 * android.view.View$OnClickListener), and the methods it swazzles, each with its JVM descriptor
 * and the static hook (pkg.Class.method) that the swazzled method calls first.
 */
public abstract class Directive {
    /**
     * Read under the subclass's key, "class" or "interface".
     */
    private final String name;
    private final List<Method> methods = new ArrayList<>();

    /**
     * The name is read first so later errors can cite it; "methods" must be a non-empty list whose
     * entries are maps with name, descriptor and hook.
     */
    Directive(Map<String, Object> directive, String typeKey) throws SwazzleManifestException {
        name = text(directive, typeKey);
        if (!(directive.get("methods") instanceof List) || ((List<?>) directive.get("methods")).isEmpty()) {
            throw new SwazzleManifestException("Directive " + name + " lists no methods.");
        }
        // Any bad entry aborts the whole constructor, so no directive is built from a partly valid
        // method list.
        for (Object method : (List<?>) directive.get("methods")) {
            if (!(method instanceof Map)) throw new SwazzleManifestException("Directive " + name + " has a malformed method.");
            @SuppressWarnings("unchecked") final Map<String, Object> values = (Map<String, Object>) method;
            methods.add(new Method(text(values, "name"), text(values, "descriptor"), text(values, "hook")));
        }
    }

    /**
     * Blank counts as missing, so a value of "  " fails just as an absent key or a number does.
     */
    private static String text(Map<String, Object> values, String key) throws SwazzleManifestException {
        final Object value = values.get(key);
        if (!(value instanceof String) || StringUtils.isBlank((String) value)) {
            throw new SwazzleManifestException("Directive value '" + key + "' is missing or not text: " + values);
        }
        return (String) value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<Method> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return String.format("{name=%s, methods=%s}", name, methods);
    }

    public static final class Method {
        private final String name;
        private final String descriptor;
        private final String hook;

        Method(String name, String descriptor, String hook) throws SwazzleManifestException {
            // Needs a dot after index 0: "a.b" passes, "method" (-1) and ".method" (0) fail; only
            // the last dot is checked, so "Class.method" passes too.
            if (hook.lastIndexOf('.') <= 0) throw new SwazzleManifestException("Hook is not of the form pkg.Class.method: " + hook);
            this.name = name;
            this.descriptor = descriptor;
            this.hook = hook;
        }

        public String getName() { return name; }

        public String getDescriptor() { return descriptor; }

        /**
         * The hook as a static call expression, e.g. "pkg.Class.method".
         */
        public String getHook() { return hook; }

        @Override
        public String toString() {
            // e.g. onClick(Landroid/view/View;)V -> pkg.Class.method.
            return name + descriptor + " -> " + hook;
        }
    }
}
