/*
 * Keeps the Embrace app id, API token and SDK config for each Android application variant, keyed
 * by variant name in a concurrent map. VariantConfigurationDeserializer is a Gson deserializer
 * that builds a VariantConfiguration from a config file's JSON object, and setConfiguration stores
 * the result for later lookup by the same variant.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigEmbraceSwazzler {
    private final ConcurrentHashMap<String, VariantConfiguration> configurations;

    public ConfigEmbraceSwazzler() {
        configurations = new ConcurrentHashMap<>();
    }

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        // Variants sharing a name share one entry, and a later call replaces the earlier one;
        // ConcurrentHashMap rejects a null configuration with NullPointerException.
        configurations.put(variant.getName(), configuration);
    }

    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        // Returns null when nothing was set for this variant's name.
        return configurations.get(variant.getName());
    }

    /**
     * Value object for the Embrace config file
     */
    public static class VariantConfiguration {
        private String appId;
        private String apiToken;
        private String sdkConfig;

        public VariantConfiguration(String appId, String apiToken, String sdkConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.sdkConfig = sdkConfig;
        }

        public String getAppId() { return appId; }

        public String getApiToken() { return apiToken; }

        public String getSdkConfig() { return sdkConfig; }
    }

    public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {
        private static final String JSON_APP_ID_KEY = "app_id";
        private static final String JSON_API_TOKEN_KEY = "api_token";
        private static final String JSON_SDK_CONFIG_KEY = "sdk_config";

        @Override public VariantConfiguration deserialize(JsonElement json,
                                                          Type typeOfT,
                                                          JsonDeserializationContext context) throws JsonParseException {
            // Sits outside the try, so input that is not a JSON object fails with Gson's own
            // exception rather than a SwazzlerException.
            final JsonObject jsonObject = json.getAsJsonObject();

            // Each key is optional, and a missing one leaves its field null.
            String appId = null;
            String apiToken = null;
            String sdkConfig = null;
            try {
                if (jsonObject.has(JSON_APP_ID_KEY)) {
                    appId = jsonObject.get(JSON_APP_ID_KEY).getAsString();
                }

                if (jsonObject.has(JSON_API_TOKEN_KEY)) {
                    apiToken = jsonObject.get(JSON_API_TOKEN_KEY).getAsString();
                }

                if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                    // sdk_config must be a JSON object and is kept as its serialized text, so
                    // {"a":1} becomes the string {"a":1}; a value of another type throws and is
                    // wrapped below.
                    sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString();
                }
            } catch (Exception ex) {
                throw new SwazzlerException("An error occurred when tried to read Embrace config file.", ex);
            }

            return new VariantConfiguration(appId, apiToken, sdkConfig);
        }
    }
}
