/*
 * Shares one OkHttp media type for plain text bodies.
 */
package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

public final class HttpConstants {
    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    /**
     * No instances.
     */
    private HttpConstants() {
    }
}
