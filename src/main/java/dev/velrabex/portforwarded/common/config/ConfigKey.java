/*
 * Lists each known config entry with its dot-separated YAML path, required Java type and default
 * value, as read by Config.get.
 */
package dev.velrabex.portforwarded.common.config;

public enum ConfigKey {

  /**
   * Defaults to true when legacyFallback is absent from config.yml.
   */
  LEGACY_FALLBACK("legacyFallback", Boolean.class, true);

  private final String path;
  private final Class<?> type;
  private final Object defaultValue;

  ConfigKey(String path, Class<?> type, Object defaultValue) {
    this.path = path;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public String path() {
    return path;
  }

  Class<?> type() {
    return type;
  }

  Object defaultValue() {
    return defaultValue;
  }

}
