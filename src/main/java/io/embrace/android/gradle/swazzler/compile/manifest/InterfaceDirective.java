package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive read from a manifest file with the key "interface": it applies to each class that implements
 * the named interface.
 */
public final class InterfaceDirective extends Directive {

    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(directive, "interface");
    }
}
