package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

/**
 * Identifies one build of a variant: a new id is made each time the variant is configured.
 */
public final class BuildInfo {
    private final BaseVariant variant;
    private final String buildId;

    public BuildInfo(BaseVariant variant) {
        this.variant = variant;
        this.buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public BaseVariant getVariant() { return variant; }

    public String getBuildId() { return buildId; }

    @Override
    public String toString() {
        return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
    }
}
