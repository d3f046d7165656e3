/*
 * Holds YAML text and parses it only when ConfigStore loads it, so parse failures surface at load
 * time, each reported as a ConfigStoreException.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Configuration values read from YAML text: nested mappings become nested maps.
 */
public class YamlConfigStoreSource {
    private final String yaml;

    public YamlConfigStoreSource(String yaml) {
        this.yaml = yaml;
    }

    Map<String, Object> read() throws ConfigStoreException {
        try {
            // A top-level list or scalar fails the cast to Map and is reported as unreadable.
            final Map<String, Object> values = new Yaml().load(yaml);
            // Empty or comment-only text parses to null.
            if (values == null) throw new ConfigStoreException("The YAML configuration is empty.");
            return values;
        } catch (ClassCastException | org.yaml.snakeyaml.error.YAMLException e) {
            throw new ConfigStoreException("The YAML configuration could not be read.", e);
        }
    }
}
