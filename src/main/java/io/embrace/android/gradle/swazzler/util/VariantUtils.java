package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

public final class VariantUtils {

    private VariantUtils() {
    }

    /**
     * The app id the embrace extension holds; it is the same for every variant. Null when unset.
     */
    public static String getAppIdForVariant(SwazzlerExtension extension, ApplicationVariant variant) {
        return extension.getAppId().getOrNull();
    }
}
