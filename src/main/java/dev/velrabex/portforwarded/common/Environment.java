/*
 * Supplies the shared code with a platform name, config directory and logger.
 */
package dev.velrabex.portforwarded.common;

import dev.velrabex.portforwarded.common.log.AbstractLogger;

import java.nio.file.Path;

public interface Environment {
  String platform();
  Path configDirectory();
  AbstractLogger logger();
}
