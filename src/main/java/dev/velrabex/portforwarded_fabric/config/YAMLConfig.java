/*
 * Stores the config as YAML through SnakeYAML, with a new Yaml for each read and write; an empty
 * file loads as null, which the base class treats as no values.
 */
package dev.velrabex.portforwarded_fabric.config;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YAMLConfig extends FileConfig {

    public YAMLConfig(File file) {
        super(file);
    }

    @Override
    protected Map<String, Object> read(Reader reader) {
        return new Yaml().load(reader);
    }

    @Override
    protected void write(Map<String, Object> values, Writer writer) {
        new Yaml().dump(values, writer);
    }
}
