/*
 * Checks ConfigUtil's two file formats end to end: loading through getConfig, reading typed
 * values, and that each setter writes the file at once. A fresh YAMLConfig or JSONConfig on the
 * same file proves what was written. The YAML file starts from a bundled resource, while the JSON
 * one has none and starts empty.
 */
package dev.velrabex.portforwarded_fabric.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUtilTest {

    private final ConfigUtil configUtil = new ConfigUtil("PortForwarded");

    @TempDir
    Path folder;

    @Test
    void yamlIsCopiedFromTheResourcesAndWrittenBack() {
        String path = folder.resolve("config.yml").toString();
        // The file does not exist yet, so its contents come from the resource copied in. ABSOLUTE
        // takes the path as given.
        Config config = configUtil.getConfig(path, ConfigUtil.Filetype.YAML, ConfigUtil.PathType.ABSOLUTE);

        assertInstanceOf(YAMLConfig.class, config);
        assertEquals(0, config.getInt("mainForwardingRule"));
        List<String> rules = config.getStringList("additionalForwardingRules");
        // The reread list below is still empty, so the returned list is a copy: adding to it
        // changes nothing saved.
        rules.add("0:8000");

        config.setInt("mainForwardingRule", 25566);
        config.setString("motd", "hello");
        // No save call comes in between, so each setter must already have written the file.
        Config reread = new YAMLConfig(new File(path));
        assertEquals(25566, reread.getInt("mainForwardingRule"));
        assertEquals("hello", reread.getString("motd"));
        // legacyFallback was never set, so its true value comes from the copied resource.
        assertEquals(true, reread.getBool("legacyFallback"));
        assertEquals(List.of(), reread.getStringList("additionalForwardingRules"));
    }

    @Test
    void jsonWithoutResourceStartsEmptyAndIsWrittenBack() throws Exception {
        File file = folder.resolve("settings.json").toFile();
        Config config = configUtil.getConfig(file.getPath(), ConfigUtil.Filetype.JSON, ConfigUtil.PathType.ABSOLUTE);

        assertInstanceOf(JSONConfig.class, config);
        // With no resource to copy, the file is created with no contents, and a missing key reads
        // as 0.
        assertEquals("", Files.readString(file.toPath()));
        assertEquals(0, config.getInt("port"));

        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so this checks that
        // the long is stored and read without passing through a double.
        config.setLong("id", 9007199254740993L);
        config.setInt("port", 25565);
        config.setBool("enabled", true);
        Config reread = new JSONConfig(file);
        assertEquals(9007199254740993L, reread.getLong("id"));
        assertEquals(25565, reread.getInt("port"));
        assertEquals(true, reread.getBool("enabled"));
    }
}
