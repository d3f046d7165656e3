/*
 * Exercises what decides which code gets rewritten. It covers the rules file that skips jars or
 * classes, and the manifest of class and interface directives loaded from the default YAML config.
 * It also tests the Swazzler, which matches directives against classes built in memory with
 * Javassist. Each context() call builds a fresh Context over the temp project folder, so a rules
 * file written there is read by the next getSmartSwazzlingRulesBuilder call. The Javassist test
 * reads the SDK folder from the android.sdk.dir system property.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlingRulesTest {
    /**
     * The SDK folder whose android.jar and lambda stubs form the class path of the Javassist test.
     */
    private static final String SDK = System.getProperty("android.sdk.dir");

    @TempDir
    Path dir;

    /**
     * A new project per call means each call sees the current contents of the temp folder; the
     * config store is filled from the default YAML resource.
     */
    private Context context() throws Exception {
        final ConfigStore config = new ConfigStore();
        config.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        final Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        return new Context(config, project, new SwazzlerExtension(project), new ConfigEmbraceSwazzler());
    }

    @Test
    void onlyAWildcardAloneSkipsAJarAndClassesMatchExactly() throws Exception {
        // Keys are jar names and values class names: "a" has only the wildcard, "b" mixes it with
        // a class, and "c" lists one class.
        Files.writeString(dir.resolve("embrace-swazzling-rules.json"), "{\"a\": [\"*\"], \"b\": [\"*\", \"x.Y\"], \"c\": [\"x.Y\"]}");
        final SmartSwazzlingRulesBuilder rules = context().getSmartSwazzlingRulesBuilder();

        assertTrue(rules.shouldSkipJar("a"));
        // A wildcard next to other entries does not skip the jar.
        assertFalse(rules.shouldSkipJar("b"));
        assertFalse(rules.shouldSkipJar("c"));
        // In class checks "*" is not a pattern, so "a" does not skip "x.Y". "c" lists "x.Y"
        // exactly and skips it, but not "x.Z". A null jar name skips nothing.
        assertFalse(rules.shouldSkipClass("a", "x.Y"));
        assertTrue(rules.shouldSkipClass("c", "x.Y"));
        assertFalse(rules.shouldSkipClass("c", "x.Z"));
        assertFalse(rules.shouldSkipClass(null, "x.Y"));

        // Unparseable JSON leaves no rules at all, so nothing is skipped and no error is raised.
        Files.writeString(dir.resolve("embrace-swazzling-rules.json"), "[not rules");
        assertFalse(context().getSmartSwazzlingRulesBuilder().shouldSkipJar("a"));
    }

    @Test
    void directiveTypeComesFromExactlyOneKey() throws Exception {
        // The default config declares exactly one class directive and one interface directive.
        final SwazzleManifest manifest = context().getSwazzleManifest();
        assertEquals(Set.of("android.app.Activity"), manifest.getClasses().keySet());
        assertEquals(Set.of("android.view.View$OnClickListener"), manifest.getInterfaces().keySet());

        // A complete method entry: name, JVM descriptor and the hook to call.
        final List<Map<String, String>> methods = List.of(Map.of("name", "run", "descriptor", "()V", "hook", "a.Hooks.run"));
        // Register needs exactly one of "class" or "interface", plus "methods". Four cases are
        // each rejected: both keys, neither key, no methods, and a method entry with only a name.
        assertThrows(SwazzleManifestException.class, () -> manifest.register(Map.of("class", "a.A", "interface", "a.I", "methods", methods)));
        assertThrows(SwazzleManifestException.class, () -> manifest.register(Map.of("methods", methods)));
        assertThrows(SwazzleManifestException.class, () -> manifest.register(Map.of("class", "a.A")));
        assertThrows(SwazzleManifestException.class, () -> manifest.register(Map.of("class", "a.A", "methods", List.of(Map.of("name", "run")))));
        // A valid interface directive is added beside the default one, giving two.
        manifest.register(Map.of("interface", "java.lang.Runnable", "methods", methods));
        assertEquals(2, manifest.getInterfaces().size());

        // Asking the store for a path absent from the YAML throws rather than returning null.
        assertThrows(ConfigStoreException.class, () -> context().getConfigStore().get("embrace", "libraries", "missing"));
    }

    @Test
    void directivesMatchThroughTheHierarchyAndSwazzleOnce() throws Exception {
        // A ClassPool without the system path, so only the SDK jars and the classes made here
        // resolve.
        final Swazzler swazzler = new Swazzler(context().getSwazzleManifest());
        final ClassPool pool = new ClassPool();
        pool.appendClassPath(new File(SDK, "platforms/android-33/android.jar").getPath());
        pool.appendClassPath(new File(SDK, "build-tools/30.0.3/core-lambda-stubs.jar").getPath());
        // Adds a class with a static onCreate(Activity, Bundle) under the hook's name, so the call
        // that swazzleClass inserts has something to resolve to.
        make(pool, "io.embrace.android.sdk.swazzle.ActivityHooks", null, "public static void onCreate(android.app.Activity a, android.os.Bundle b) { }");

        // The listener reaches the directive's interface only through a sub-interface, and still
        // gets one interface directive and no class directive.
        final CtClass subInterface = pool.makeInterface("app.SubListener", pool.get("android.view.View$OnClickListener"));
        final CtClass listener = make(pool, "app.Listener", null, "public void onClick(android.view.View v) { }");
        listener.addInterface(subInterface);
        assertEquals(1, swazzler.getInterfaceDirectives(listener).size());
        assertTrue(swazzler.getClassDirectives(listener).isEmpty());

        // An abstract onCreate has no body, and a subclass that does not declare onCreate has
        // nothing to rewrite, so neither gets a class directive.
        assertTrue(swazzler.getClassDirectives(make(pool, "app.Abstract", "android.app.Activity",
                "protected abstract void onCreate(android.os.Bundle b);")).isEmpty());
        assertTrue(swazzler.getClassDirectives(make(pool, "app.Silent", "android.app.Activity", "public void onStart() { }")).isEmpty());
        // app.Main reaches Activity through app.Silent and declares onCreate, so it matches.
        final CtClass activity = make(pool, "app.Main", "app.Silent", "protected void onCreate(android.os.Bundle b) { }");
        swazzler.swazzleClass(activity, swazzler.getClassDirectives(activity).get(0));
        // After one swazzle the class no longer matches, so a second pass leaves it alone. Its
        // declared methods go from one to two.
        assertTrue(swazzler.getClassDirectives(activity).isEmpty());
        assertEquals(2, activity.getDeclaredMethods().length);
    }

    /**
     * Builds a class with one method compiled from source; a method containing "abstract" also
     * marks the class abstract, since a class with an abstract method must be abstract itself.
     */
    private static CtClass make(ClassPool pool, String name, String superclass, String method) throws Exception {
        final CtClass clazz = pool.makeClass(name);
        if (superclass != null) clazz.setSuperclass(pool.get(superclass));
        if (method.contains("abstract")) clazz.setModifiers(clazz.getModifiers() | javassist.Modifier.ABSTRACT);
        clazz.addMethod(CtNewMethod.make(method, clazz));
        return clazz;
    }
}
