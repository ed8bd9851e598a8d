/*
 * Loads config.yml from the platform config directory into a nested map once at construction,
 * first copying the bundled default resource there if the file is absent. Lookups walk
 * dot-separated key paths through that map, fall back to the key's default when a value is
 * missing, and reject values of the wrong type.
 */
package dev.velrabex.portforwarded.common.config;

import dev.velrabex.portforwarded.common.Environment;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class Config {

  private static final String CONFIG_NAME = "config.yml";

  private final Path configFile;
  private final Map<String, Object> root;

  public Config(Environment env, ClientLogger logger) {
    this.configFile = env.configDirectory().resolve(CONFIG_NAME);
    this.root = loadOrCreate(logger);
  }

  /**
   * Any I/O, missing-resource or YAML error becomes a RuntimeException, so a bad config aborts
   * construction. An empty file makes load return null, leaving root null and every lookup falling
   * back to defaults.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> loadOrCreate(ClientLogger logger) {
    try {
      if (Files.notExists(configFile)) {
        // Parent directories must exist before Files.copy can create the file.
        Files.createDirectories(configFile.getParent());

        try (InputStream in = Config.class.getClassLoader().getResourceAsStream(CONFIG_NAME)) {
          if (in == null) {
            throw new IllegalStateException("config.yml not found in common resources");
          }

          Files.copy(in, configFile);
          logger.info("Generated default config at {}", configFile);
        }
      }

      try (InputStream in = Files.newInputStream(configFile)) {
        // The top level must be a mapping; a top-level list or scalar fails this cast and is
        // reported as a load error.
        return (Map<String, Object>) new Yaml().load(in);
      }

    } catch (Exception e) {
      throw new RuntimeException("Unable to load config", e);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T get(ConfigKey key) {
    Object value = resolvePath(key.path());

    if (value == null) {
      value = key.defaultValue();
    }

    // A present but wrongly typed value throws, e.g. legacyFallback: "yes" loads as a String, not
    // a Boolean.
    if (!key.type().isInstance(value)) {
      throw new IllegalStateException(
        "Invalid type for config key '" + key.path() + "': expected " +
          key.type().getSimpleName() +
          ", got " + value.getClass().getSimpleName()
      );
    }

    return (T) value;
  }

  private Object resolvePath(String path) {
    String[] parts = path.split("\\.");

    Object current = root;
    for (String part : parts) {
      // For a path such as "a.b", any missing step or non-map step yields null, and so the key's
      // default.
      if (!(current instanceof Map<?, ?> map)) {
        return null;
      }

      current = map.get(part);
      if (current == null) {
        return null;
      }
    }

    return current;
  }

}
