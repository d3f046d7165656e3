package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the plugin's configuration values as nested maps, read by key path.
 */
public class ConfigStore {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Adds the source's top-level entries; a key loaded again replaces the earlier value.
     */
    public void load(YamlConfigStoreSource source) throws ConfigStoreException {
        values.putAll(source.read());
    }

    /**
     * Walks the nested maps along the path, e.g. get("embrace", "version").
     */
    public Object get(String... path) throws ConfigStoreException {
        Object value = values;
        for (String key : path) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException("Missing configuration value: " + String.join(".", path));
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
