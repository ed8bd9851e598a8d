/*
 * Checks Config against a config.yml in a fresh temporary folder. A missing file is created from
 * the bundled /config.yml resource, a missing key falls back to its default, and a value of the
 * wrong type is refused with a fixed message. Each call to config() builds a new Config, so every
 * read sees the file as last written.
 */
package dev.velrabex.portforwarded.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velrabex.portforwarded.common.Environment;
import dev.velrabex.portforwarded.common.log.AbstractLogger;
import dev.velrabex.portforwarded.common.log.ClientLoggerFactory;
import dev.velrabex.portforwarded.fabric.FabricLoggerAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

  @TempDir
  Path folder;

  private Config config() {
    return new Config(new Environment() {
      @Override
      public String platform() {
        return "test";
      }

      @Override
      public Path configDirectory() {
        return folder.resolve("portforwarded");
      }

      @Override
      public AbstractLogger logger() {
        return new FabricLoggerAdapter();
      }
    }, ClientLoggerFactory.fromAbstractLogger(new FabricLoggerAdapter()));
  }

  @Test
  void writesTheDefaultFileWhenMissing() throws IOException {
    final Boolean fallback = config().get(ConfigKey.LEGACY_FALLBACK);

    assertEquals(true, fallback);
    final String written = Files.readString(folder.resolve("portforwarded/config.yml"));
    // The written file must match the bundled resource exactly; the resource is decoded with the
    // default charset and the file is read as UTF-8.
    assertEquals(new String(Config.class.getResourceAsStream("/config.yml").readAllBytes()), written);
  }

  @Test
  void missingKeyGivesItsDefaultAndWrongTypeIsRefused() throws IOException {
    Files.createDirectories(folder.resolve("portforwarded"));
    Files.writeString(folder.resolve("portforwarded/config.yml"), "mainForwardingRule: 0\n");
    final Boolean fallback = config().get(ConfigKey.LEGACY_FALLBACK);
    assertEquals(true, fallback);

    // YAML reads "sometimes" as a string, so the Boolean key holds a String and the lookup must
    // throw.
    Files.writeString(folder.resolve("portforwarded/config.yml"), "legacyFallback: sometimes\n");
    final IllegalStateException refused =
      assertThrows(IllegalStateException.class, () -> config().get(ConfigKey.LEGACY_FALLBACK));
    assertEquals("Invalid type for config key 'legacyFallback': expected Boolean, got String", refused.getMessage());
  }
}
