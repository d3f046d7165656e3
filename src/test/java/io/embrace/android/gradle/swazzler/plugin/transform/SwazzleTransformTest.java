/*
 * Checks the transform that the plugin registers by running it on class files that Javassist
 * builds in a temporary folder, with Java proxies standing in for the AGP transform interfaces.
 * The first test swazzles an app folder, an SDK hooks jar and a library jar, then loads the output
 * to see the hooks run. It then has the rules task write a JSON file and checks that a second
 * build copies the listed entries untouched. The second test checks that a library project finds
 * the hooks in its referenced inputs and writes no output for them.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static io.embrace.android.gradle.swazzler.AndroidProjects.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.AndroidProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzleTransformTest {
    private static final String SDK = System.getProperty("android.sdk.dir");
    /**
     * Used both to resolve types in the Javassist pool and as the last root of the runtime class
     * loader.
     */
    private static final File ANDROID_JAR = new File(SDK, "platforms/android-33/android.jar");

    /**
     * JUnit gives each test a fresh folder, and every class file, jar, project and transform
     * output is put under it.
     */
    @TempDir
    Path dir;

    @Test
    void swazzlesMatchingClassesAndFollowsSmartRules() throws Exception {
        final File classes = dir.resolve("classes").toFile();
        final ClassPool pool = pool();
        final File sdkJar = sdkJar(pool, classes);
        write(pool, classes, "app.MainActivity", "android.app.Activity", null,
                "protected void onCreate(android.os.Bundle b) { super.onCreate(b); }");
        write(pool, classes, "app.Listener", null, "android.view.View$OnClickListener",
                "public int clicks;", "public void onClick(android.view.View v) { clicks++; }");
        write(pool, classes, "app.Plain", null, null, "protected void onCreate(android.os.Bundle b) { }");
        // lib.LibListener is a click listener only through its superclass app.Listener, which must
        // already have been made in the same pool for pool.get to find it. lib.Other has an
        // onClick method but no listener type.
        write(pool, classes, "lib.LibListener", "app.Listener", null, "public void onClick(android.view.View v) { }");
        write(pool, classes, "lib.Other", null, null, "public void onClick(android.view.View v) { }");
        // Only the two lib classes go into lib.jar, although the classes folder also holds the app
        // and hook classes.
        final File libJar = jar(classes, "lib.jar", "lib/LibListener.class", "lib/Other.class");
        final File appDir = dir.resolve("app-classes").toFile();
        // Copies the three app classes into their own folder so that the directory input holds
        // only them.
        for (String name : new String[] {"MainActivity", "Listener", "Plain"}) {
            Files.createDirectories(appDir.toPath().resolve("app"));
            Files.copy(classes.toPath().resolve("app/" + name + ".class"), appDir.toPath().resolve("app/" + name + ".class"));
        }

        final File projectDir = dir.resolve("project").toFile();
        Files.createDirectories(projectDir.toPath());
        Project project = AndroidProjects.evaluatedApp(projectDir);
        File out = transform(project, "first", input(appDir, sdkJar, libJar));
        final Path outApp = out.toPath().resolve("app");
        // Plain has an onCreate method but is not an Activity, so its bytes come out unchanged.
        assertArrayEquals(Files.readAllBytes(appDir.toPath().resolve("app/Plain.class")), Files.readAllBytes(outApp.resolve("app/Plain.class")));
        // With a null parent, classes come only from these roots and the bootstrap loader. The
        // swazzled app folder is listed first, and ClickHooks resolves to the expanded hooks jar
        // in out/sdk.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {outApp.toUri().toURL(), out.toPath().resolve("sdk").toUri().toURL(), ANDROID_JAR.toURI().toURL()}, null)) {
            final Class<?> listenerClass = loader.loadClass("app.Listener");
            final Object listener = listenerClass.getConstructor().newInstance();
            // The cast passes null as the single View argument instead of as a null varargs array.
            listenerClass.getMethod("onClick", loader.loadClass("android.view.View")).invoke(listener, (Object) null);
            // The hook received the listener, and the listener's own body still ran once, so
            // clicks is 1.
            assertEquals(List.of(listener), loader.loadClass("io.embrace.android.sdk.swazzle.ClickHooks").getField("calls").get(null));
            assertEquals(1, listenerClass.getField("clicks").get(listener));
            // The original onCreate body now lives under this renamed method.
            assertNotNull(loader.loadClass("app.MainActivity").getDeclaredMethod("onCreate$embraceOriginal", loader.loadClass("android.os.Bundle")));
        }

        // The rules: the sdk jar had nothing to swazzle, lib.jar keeps its unswazzled class.
        run(project.getTasks().getByName("generateEmbraceSwazzlingRulesForDebug"));
        final File rules = new File(project.getProjectDir(), "embrace-swazzling-rules.json");
        // Gson reads JSON objects as maps and arrays as lists, so Map and List equality compares
        // this with the expected content: "*" stands for the whole sdk jar, and the lib entry
        // lists single class names.
        assertEquals(Map.of("sdk", List.of("*"), "lib", List.of("lib.Other")), new Gson().fromJson(Files.readString(rules.toPath()), Map.class));

        // The next build copies what the rules list untouched.
        project = AndroidProjects.evaluatedApp(projectDir);
        out = transform(project, "second", input(appDir, sdkJar, libJar));
        // The sdk jar is now passed through as a jar, byte for byte, instead of being expanded
        // into the sdk folder as in the first build.
        assertArrayEquals(Files.readAllBytes(sdkJar.toPath()), Files.readAllBytes(out.toPath().resolve("sdk.jar")));
        assertFalse(new File(out, "sdk").exists());
        // lib.Other is copied unchanged, while LibListener in the same jar is still swazzled
        // through its superclass.
        assertArrayEquals(Files.readAllBytes(classes.toPath().resolve("lib/Other.class")), Files.readAllBytes(out.toPath().resolve("lib/lib/Other.class")));
        assertNotNull(ClassPool.getDefault().makeClass(Files.newInputStream(out.toPath().resolve("lib/lib/LibListener.class")))
                .getDeclaredMethod("onClick$embraceOriginal"));

        run(project.getTasks().getByName("cleanEmbraceSwazzlingRulesForDebug"));
        assertFalse(rules.exists());
    }

    @Test
    void libraryReadsTheHooksFromItsReferencedInputs() throws Exception {
        final ClassPool pool = pool();
        final File sdkJar = sdkJar(pool, dir.resolve("classes").toFile());
        final File libDir = dir.resolve("lib-classes").toFile();
        write(pool, libDir, "lib.LibActivity", "android.app.Activity", null,
                "protected void onCreate(android.os.Bundle b) { super.onCreate(b); }");
        final File projectDir = dir.resolve("project").toFile();
        Files.createDirectories(projectDir.toPath());
        // The project is evaluated so that the android extension holds the transform that
        // transform() looks up.
        final Project library = AndroidProjects.newAndroidProject(projectDir, "com.android.library");
        ((ProjectInternal) library).evaluate();

        // The hooks jar is given only as a referenced input, with no folder.
        final File out = transform(library, "out", input(libDir), input(null, sdkJar));
        assertNotNull(ClassPool.getDefault().makeClass(Files.newInputStream(out.toPath().resolve("app/lib/LibActivity.class")))
                .getDeclaredMethod("onCreate$embraceOriginal"));
        assertFalse(new File(out, "sdk").exists());
    }

    /**
     * Runs the transform that the plugin registered in the project, as AGP calls it, and returns
     * its output folder.
     */
    private File transform(Project project, String name, TransformInput input, TransformInput... referenced) throws Exception {
        // Takes the first transform registered on the android extension.
        final SwazzleTransform transform = (SwazzleTransform) ((BaseExtension) project.getExtensions().getByName("android")).getTransforms().get(0);
        final File out = dir.resolve(name).toFile();
        // Other than deleteAll, each call is read as getContentLocation(name, types, scopes,
        // format). For example, name sdk with Format.JAR gives out/sdk.jar, and any other format
        // gives the folder out/sdk.
        final TransformOutputProvider outputProvider = stub(TransformOutputProvider.class, (method, args) ->
                method.equals("deleteAll") ? null : new File(out, args[0] + (args[3] == Format.JAR ? ".jar" : "")));
        // Every method on the context answers with the temporary folder.
        final com.android.build.api.transform.Context context = stub(com.android.build.api.transform.Context.class, (method, args) -> dir.toFile());
        // Every method other than these three answers with the context stub.
        transform.transform(stub(TransformInvocation.class, (method, args) -> method.equals("getInputs") ? List.of(input)
                : method.equals("getReferencedInputs") ? List.of(referenced) : method.equals("getOutputProvider") ? outputProvider : context));
        return out;
    }

    /**
     * An input of the class folder, named app, if any, and of the jars, each named by its file.
     */
    private static TransformInput input(File appDir, File... jars) {
        // Without a folder the input has no directory entries, as for the referenced hooks jar.
        final List<DirectoryInput> directoryInputs = appDir == null ? List.of()
                : List.of(stub(DirectoryInput.class, (method, args) -> content(method, "app", appDir)));
        // Each jar is named after its file without ".jar", so sdk.jar becomes sdk and lib.jar
        // becomes lib.
        final List<JarInput> jarInputs = Stream.of(jars).map(jar -> stub(JarInput.class, (method, args) ->
                content(method, jar.getName().replace(".jar", ""), jar))).collect(Collectors.toList());
        // Every method other than getJarInputs answers with the directory inputs.
        return stub(TransformInput.class, (method, args) -> method.equals("getJarInputs") ? jarInputs : directoryInputs);
    }

    private static ClassPool pool() throws Exception {
        // A new pool not joined to the JVM class path, so java and android types in the members
        // resolve from android.jar and the build-tools lambda stubs.
        final ClassPool pool = new ClassPool();
        pool.appendClassPath(ANDROID_JAR.getPath());
        pool.appendClassPath(new File(SDK, "build-tools/30.0.3/core-lambda-stubs.jar").getPath());
        return pool;
    }

    /**
     * The SDK's hook classes, as a jar named sdk.jar beside the classes folder.
     */
    private static File sdkJar(ClassPool pool, File classes) throws Exception {
        // ClickHooks records each listener in a public static list, which the first test reads
        // back through reflection.
        write(pool, classes, "io.embrace.android.sdk.swazzle.ClickHooks", null, null,
                "public static java.util.List calls = new java.util.ArrayList();",
                "public static void onClick(android.view.View$OnClickListener l, android.view.View v) { calls.add(l); }");
        write(pool, classes, "io.embrace.android.sdk.swazzle.ActivityHooks", null, null,
                "public static void onCreate(android.app.Activity a, android.os.Bundle b) { }");
        return jar(classes, "sdk.jar", "io/embrace/android/sdk/swazzle/ClickHooks.class", "io/embrace/android/sdk/swazzle/ActivityHooks.class");
    }

    /**
     * Answers the QualifiedContent getters. getScopes, and any other method, falls through to the
     * full project scope.
     */
    private static Object content(String method, String name, File file) {
        switch (method) {
            case "getName": return name;
            case "getFile": return file;
            case "getContentTypes": return TransformManager.CONTENT_CLASS;
            default: return TransformManager.SCOPE_FULL_PROJECT;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Answers by method name alone, passing along the raw argument array, which is null for
        // methods without arguments.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    private static void write(ClassPool pool, File dir, String name, String superclass, String iface, String... members) throws Exception {
        final CtClass clazz = pool.makeClass(name);
        if (superclass != null) clazz.setSuperclass(pool.get(superclass));
        if (iface != null) clazz.addInterface(pool.get(iface));
        for (String member : members) {
            // A member containing a brace is compiled as a method, and anything else as a field.
            if (member.contains("{")) clazz.addMethod(CtNewMethod.make(member, clazz));
            else clazz.addField(CtField.make(member, clazz));
        }
        // Writes the class to dir/<package path>/<Name>.class, where jar() later reads it.
        clazz.writeFile(dir.getPath());
    }

    private static File jar(File classes, String name, String... entries) throws Exception {
        // The jar lies beside the classes folder, and each entry name is also its path inside that
        // folder.
        final File jar = new File(classes.getParentFile(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(classes.toPath().resolve(entry)));
            }
        }
        return jar;
    }
}
