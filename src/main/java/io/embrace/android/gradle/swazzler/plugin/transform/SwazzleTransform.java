/*
 * Runs as an Android transform over class content. It first clears earlier output, then builds one
 * Javassist ClassPool from the boot classpath and from every input, referenced ones included. Next
 * it walks each directory input, and each jar input that is not skipped after unpacking it to a
 * temp directory, handing class files to one SwazzleExecutor that shares that pool and a Swazzler
 * built from the context's manifest. Jar inputs pass their name as the artifact so the smart rules
 * can skip single classes, and their output is written as a directory, not a jar.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.NotFoundException;

/**
 * The Swazzle transform: hands every class of the app and of its libraries to the SwazzleExecutor,
 * which instruments those the manifest's directives match and writes the others unchanged. Jars and
 * classes that the smart swazzling rules list are copied untouched. It is not incremental.
 */
public class SwazzleTransform extends Transform {
    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;
    private final BaseExtension baseExtension;

    public SwazzleTransform(Context context, BaseExtension baseExtension) {
        this.context = context;
        this.baseExtension = baseExtension;
    }

    @Override
    public String getName() {
        // Gradle derives the transform task's name from this.
        return "Swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Consumes class content only.
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // An app transforms its own project, its subprojects and external libraries; a library
        // module transforms only its own project.
        return baseExtension instanceof AppExtension ? TransformManager.SCOPE_FULL_PROJECT : TransformManager.PROJECT_ONLY;
    }

    /**
     * A library may only transform its own classes; its dependencies, the SDK's hooks among them,
     * are read as referenced inputs.
     */
    @Override
    public Set<? super QualifiedContent.Scope> getReferencedScopes() {
        // For an app every class is already an input, so the default, empty referenced scopes
        // suffice.
        return baseExtension instanceof AppExtension ? super.getReferencedScopes()
                : EnumSet.of(QualifiedContent.Scope.EXTERNAL_LIBRARIES, QualifiedContent.Scope.SUB_PROJECTS);
    }

    @Override
    public boolean isIncremental() {
        // Each run sees all inputs and rewrites the whole output, which is why deleteAll comes
        // first.
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        // Wall-clock start for the duration logged at the end.
        final long startTime = System.currentTimeMillis();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Clears earlier output so no stale class survives a rebuild.
        outputProvider.deleteAll();

        // One pool sees the Android platform and every input, referenced ones too, so directives match through
        // superclasses and interfaces declared anywhere.
        final ClassPool classPool = new ClassPool();
        // Paths are searched in the order appended: platform classes first, then directories, then
        // jars of each input.
        try {
            for (File file : baseExtension.getBootClasspath()) {
                classPool.appendClassPath(file.getPath());
            }
            // Referenced inputs join the pool only for lookup; the loop below writes out just the
            // real inputs.
            for (TransformInput input : Stream.concat(invocation.getInputs().stream(), invocation.getReferencedInputs().stream())
                    .collect(Collectors.toList())) {
                for (QualifiedContent content : contents(input)) {
                    classPool.appendClassPath(content.getFile().getPath());
                }
            }
        } catch (NotFoundException e) {
            // A path the pool cannot open aborts the whole transform.
            throw new TransformException(e);
        }

        // One executor serves all inputs, so every class is resolved against the same pool.
        final SwazzleExecutor executor = new SwazzleExecutor(context, classPool, new Swazzler(context.getSwazzleManifest()));
        final SmartSwazzlingRulesBuilder rules = context.getSmartSwazzlingRulesBuilder();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                // Directory inputs pass a null artifact, and shouldSkipClass receives that null
                // for their classes.
                swazzleDirectory(executor, directoryInput.getFile(), location(outputProvider, directoryInput, Format.DIRECTORY), null);
            }
            for (JarInput jarInput : input.getJarInputs()) {
                if (rules.shouldSkipJar(jarInput.getName())) {
                    logger.debug("Smart swazzling rules skip jar " + jarInput.getName());
                    // A skipped jar is copied byte for byte as a jar output.
                    copy(jarInput.getFile().toPath(), location(outputProvider, jarInput, Format.JAR).toPath());
                } else {
                    // Each jar gets its own temp directory under the transform's temporary dir, so
                    // entries of different jars never mix.
                    final File unpacked = Files.createTempDirectory(invocation.getContext().getTemporaryDir().toPath(), "jar").toFile();
                    unpack(jarInput.getFile(), unpacked);
                    // The output is in DIRECTORY format, so a swazzled jar leaves as loose files;
                    // the jar name is the artifact the smart rules check.
                    swazzleDirectory(executor, unpacked, location(outputProvider, jarInput, Format.DIRECTORY), jarInput.getName());
                    // The unpacked copy is removed once its classes are written.
                    context.getProject().delete(unpacked);
                }
            }
        }
        logger.info(String.format("Swazzle transform completed in %dms.", System.currentTimeMillis() - startTime));
    }

    private static List<QualifiedContent> contents(TransformInput input) {
        // Directories come before jars, which sets the pool's search order above.
        return Stream.concat(input.getDirectoryInputs().stream(), input.getJarInputs().stream()).collect(Collectors.toList());
    }

    private static File location(TransformOutputProvider outputProvider, QualifiedContent content, Format format) {
        // The provider keys the location by the content's name, types and scopes in the given
        // format.
        return outputProvider.getContentLocation(content.getName(), content.getContentTypes(), content.getScopes(), format);
    }

    /**
     * Swazzles each class file of the directory into destDir; other files, versioned classes under
     * META-INF and classes the smart rules list for the artifact are copied as they are.
     */
    private void swazzleDirectory(SwazzleExecutor executor, File dir, File destDir, String artifact) throws IOException {
        //noinspection ResultOfMethodCallIgnored
        destDir.mkdirs();
        final List<Path> files;
        // Files.walk holds open directory handles, so the stream is closed before any file is
        // processed.
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Separators become "/" so the checks below work on any OS, e.g. com\a\B.class becomes
            // com/a/B.class.
            final String relative = dir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
            // e.g. com/a/B$C.class gives com.a.B$C; for other files the name is never checked,
            // since the condition short-circuits first.
            final String className = relative.replaceAll("\\.class$", "").replace('/', '.');
            // META-INF/ covers versioned classes such as META-INF/versions/9/…, which are copied
            // rather than swazzled.
            if (!relative.endsWith(".class") || relative.startsWith("META-INF/")
                    || context.getSmartSwazzlingRulesBuilder().shouldSkipClass(artifact, className)) {
                // Copied to the same relative path under destDir.
                copy(file, destDir.toPath().resolve(relative));
            } else {
                // The executor gets the output root and the artifact, not the relative path.
                executor.swazzleFile(file.toFile(), destDir, artifact);
            }
        }
    }

    /**
     * Extracts every file entry and skips directory entries, creating parent directories as
     * needed.
     */
    private static void unpack(File jar, File destDir) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                final Path target = destDir.toPath().resolve(entry.getName());
                Files.createDirectories(target.getParent());
                // REPLACE_EXISTING lets a later entry with a repeated name overwrite an earlier
                // one.
                Files.copy(jarFile.getInputStream(entry), target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        // Files.copy does not create parents, so they are made first.
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
