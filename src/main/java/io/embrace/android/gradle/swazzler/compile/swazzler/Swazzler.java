package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.Directive;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.List;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;

/**
 * Instruments classes as the manifest directs. A class directive applies to the classes extending
 * its class, an interface directive to those implementing its interface directly or through a
 * superclass or superinterface; either applies only where the class itself declares one of the
 * directive's methods, not abstract and not swazzled already. Swazzling keeps the original body
 * under the method's name plus the manifest's suffix and makes the method call the hook with this
 * and the arguments, then the original body.
 */
public class Swazzler {
    private static final Logger logger = Logger.newLogger(Swazzler.class);

    private final SwazzleManifest manifest;

    public Swazzler(SwazzleManifest manifest) {
        this.manifest = manifest;
    }

    public List<ClassDirective> getClassDirectives(CtClass clazz) {
        return manifest.getClasses().values().stream()
                .filter(directive -> extendsClass(clazz, directive.getName()) && hasSwazzlableMethod(clazz, directive))
                .collect(Collectors.toList());
    }

    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) {
        return manifest.getInterfaces().values().stream()
                .filter(directive -> implementsInterface(clazz, directive.getName()) && hasSwazzlableMethod(clazz, directive))
                .collect(Collectors.toList());
    }

    public void onPreSwazzleClass(CtClass clazz) {
        logger.debug("Swazzling class " + clazz.getName());
    }

    public void swazzleClass(CtClass clazz, ClassDirective directive) throws CannotCompileException {
        swazzleMethods(clazz, directive);
    }

    public void swazzleClass(CtClass clazz, InterfaceDirective directive) throws CannotCompileException {
        swazzleMethods(clazz, directive);
    }

    private void swazzleMethods(CtClass clazz, Directive directive) throws CannotCompileException {
        for (Directive.Method target : directive.getMethods()) {
            final CtMethod method = swazzlableMethod(clazz, target);
            if (method == null) continue;

            final String originalName = method.getName() + manifest.getMethodSuffix();
            final CtMethod original = CtNewMethod.copy(method, originalName, clazz, null);
            // Private, so a swazzled subclass's copy never overrides this one.
            original.setModifiers(Modifier.setPrivate(method.getModifiers()));
            clazz.addMethod(original);
            method.setBody(String.format("{ %s($0, $$); return ($r) %s($$); }", target.getHook(), originalName));
            logger.debug(String.format("Swazzled %s.%s%s", clazz.getName(), target.getName(), target.getDescriptor()));
        }
    }

    private boolean hasSwazzlableMethod(CtClass clazz, Directive directive) {
        return directive.getMethods().stream().anyMatch(target -> swazzlableMethod(clazz, target) != null);
    }

    /**
     * The method the class itself declares with the target's name and descriptor, or null when it
     * declares none, it is abstract or it was swazzled already.
     */
    private CtMethod swazzlableMethod(CtClass clazz, Directive.Method target) {
        CtMethod found = null;
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (!method.getSignature().equals(target.getDescriptor())) continue;
            if (method.getName().equals(target.getName() + manifest.getMethodSuffix())) return null;
            if (method.getName().equals(target.getName()) && !Modifier.isAbstract(method.getModifiers())) found = method;
        }
        return found;
    }

    private static boolean extendsClass(CtClass clazz, String name) {
        for (CtClass current = clazz; current != null; current = superclass(current)) {
            if (name.equals(current.getClassFile2().getSuperclass())) return true;
        }
        return false;
    }

    private static boolean implementsInterface(CtClass clazz, String name) {
        for (CtClass current = clazz; current != null; current = superclass(current)) {
            for (String iface : current.getClassFile2().getInterfaces()) {
                if (name.equals(iface)) return true;
                final CtClass superInterface = current.getClassPool().getOrNull(iface);
                if (superInterface != null && implementsInterface(superInterface, name)) return true;
            }
        }
        return false;
    }

    /**
     * The superclass from the class pool, or null at java.lang.Object or when it is not in the pool.
     */
    private static CtClass superclass(CtClass clazz) {
        final String name = clazz.getClassFile2().getSuperclass();
        return name == null || name.equals(clazz.getName()) ? null : clazz.getClassPool().getOrNull(name);
    }
}
