/*
 * Keeps a key-value config file in memory. The constructor loads the whole file through a
 * subclass's read, the getters convert stored values when asked, and each setter updates the map
 * and then rewrites the whole file through the subclass's write. Subclasses only choose the file
 * format. The map keeps insertion order, so keys are written back in the order they were read or
 * added.
 */
package dev.velrabex.portforwarded_fabric.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfig implements Config {

    private final File file;
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected FileConfig(File file) {
        this.file = file;
        // read runs inside this constructor, before any subclass instance field is set, so an
        // implementation may use only static state or locals. A missing or unreadable file
        // surfaces as UncheckedIOException.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> read = read(reader);
            // A parser can return null for an empty file; the map then stays empty and every
            // getter gives its default.
            if (read != null) {
                values.putAll(read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file, e);
        }
    }

    protected abstract Map<String, Object> read(Reader reader);

    protected abstract void write(Map<String, Object> values, Writer writer);

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public int getInt(String key) {
        return number(key).intValue();
    }

    @Override
    public boolean getBool(String key) {
        // Only a stored Boolean true counts; the string "true", the number 1 and a missing key all
        // give false.
        return Boolean.TRUE.equals(values.get(key));
    }

    @Override
    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    @Override
    public List<Object> getList(String key) {
        // Returns a copy, so changing the returned list leaves the config and the file untouched.
        return values.get(key) instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Object> getMap(String key) {
        return values.get(key) instanceof Map<?, ?> map ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
    }

    @Override
    public long getLong(String key) {
        return number(key).longValue();
    }

    @Override
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        getList(key).forEach(item -> list.add(String.valueOf(item)));
        return list;
    }

    @Override
    public void setString(String key, String value) {
        set(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        set(key, value);
    }

    @Override
    public void setBool(String key, boolean value) {
        set(key, value);
    }

    @Override
    public void setDouble(String key, double value) {
        set(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        set(key, value);
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * An absent or non-numeric value reads as 0, and narrowing follows Number's rules: a stored
     * Long 3000000000 gives -1294967296 from getInt, and a Double 2.9 gives 2.
     */
    private Number number(String key) {
        return values.get(key) instanceof Number number ? number : 0;
    }

    private void set(String key, Object value) {
        values.put(key, value);
        // Every set rewrites the full file from the map. The map is updated first, so if the write
        // throws, the new value stays in memory but not on disk.
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            write(values, writer);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + file, e);
        }
    }
}
