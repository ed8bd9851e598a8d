/*
 * Stores the config as pretty-printed JSON through one Gson shared by all instances.
 */
package dev.velrabex.portforwarded_fabric.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public class JSONConfig extends FileConfig {

    /**
     * LONG_OR_DOUBLE parses whole numbers as Long and the rest as Double, so 25565 reads back as
     * 25565L and 1.5 as 1.5, both usable by the numeric getters. Being static, this field is ready
     * even while the superclass constructor calls read.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setPrettyPrinting()
            .create();

    public JSONConfig(File file) {
        super(file);
    }

    @Override
    protected Map<String, Object> read(Reader reader) {
        return GSON.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
    }

    @Override
    protected void write(Map<String, Object> values, Writer writer) {
        GSON.toJson(values, writer);
    }
}
