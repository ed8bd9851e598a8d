/*
 * Declares a named key-value settings store with typed getters and setters, each addressed by a
 * string key.
 */
package dev.velrabex.portforwarded.config;

import java.util.List;

public interface Config {
    String getName();

    String getString(String key);
    int getInt(String key);
    boolean getBool(String key);
    double getDouble(String key);
    long getLong(String key);
    /**
     * The only collection-valued getter, and no matching setter is declared for lists.
     */
    List<String> getStringList(String key);

    void setString(String key, String value);
    void setInt(String key, int value);
    void setBool(String key, boolean value);
    void setDouble(String key, double value);
    void setLong(String key, long value);
}
