/*
 * Rewrites one compiled class file at a time. The file is parsed into the Javassist class pool,
 * the Swazzler supplies the class and interface directives that match it, and each directive is
 * applied before the class is written to the destination directory. Every processed class, changed
 * or not, is recorded in the context's smart swazzling rules builder as swazzled or unswazzled
 * under the given artifact.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

public class SwazzleExecutor {
    final Context context;
    final ClassPool classPool;
    final Swazzler swazzler;

    public SwazzleExecutor(Context context, ClassPool classPool, Swazzler swazzler) {
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }

        this.context = context;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    public void swazzleFile(File file, File destDir) throws SwazzlerException {
        // Records results without an artifact by passing null to the rules builder.
        swazzleFile(file, destDir, null);
    }

    public void swazzleFile(File file, File destDir, String artifact) throws SwazzlerException {
        if (destDir == null) {
            throw new IllegalArgumentException("Destination directory is null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("Class file is null.");
        }
        // Null or missing paths and a name without .class are rejected before any parsing; these
        // checks sit outside the try, so their exceptions are not wrapped.
        if (!destDir.exists()) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destDir.getPath());
        }
        if (!file.exists()) {
            throw new SwazzlerException("Input file does not exist: " + file);
        }
        if (!file.getName().endsWith(".class")) {
            throw new SwazzlerException("Input file is not a Java class file: " + file);
        }

        try {
            final CtClass clazz;

            try (InputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                clazz = classPool.makeClass(in);
            }

            if (clazz == null) {
                throw new SwazzlerException("Class could not be loaded from file: " + file.getPath());
            }

            final List<ClassDirective> classDirectives = swazzler.getClassDirectives(clazz);
            final List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(clazz);

            // If no directives are found, pass over this class
            if (classDirectives.isEmpty() && interfaceDirectives.isEmpty()) {
                // Classes with no matching directive are still written out below unchanged, so the
                // destination holds every input class.
                context.getSmartSwazzlingRulesBuilder().addUnswazzledClass(artifact, clazz.getName());
            } else {
                // Javassist refuses edits to a frozen class, so it is defrosted before the
                // Swazzler modifies it; class directives are applied before interface directives.
                clazz.defrost();
                swazzler.onPreSwazzleClass(clazz);

                for (ClassDirective classDirective : classDirectives) {
                    swazzler.swazzleClass(clazz, classDirective);
                }

                for (InterfaceDirective interfaceDirective : interfaceDirectives) {
                    swazzler.swazzleClass(clazz, interfaceDirective);
                }

                context.getSmartSwazzlingRulesBuilder().addSwazzledClass(artifact, clazz.getName());
            }

            // writeFile places the class under destDir in folders for its package and freezes it;
            // the second defrost leaves it editable for later use of the same pool.
            clazz.writeFile(destDir.getPath());
            clazz.defrost();
        } catch (Exception e) {
            // Any failure inside the try, including a SwazzlerException from the Swazzler, is
            // wrapped in a new SwazzlerException with the cause attached.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }
    }
}
