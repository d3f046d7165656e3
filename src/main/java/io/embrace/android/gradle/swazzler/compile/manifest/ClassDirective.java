package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive read from a manifest file with the key "class": it applies to each class that extends
 * the named class.
 */
public final class ClassDirective extends Directive {

    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(directive, "class");
    }
}
