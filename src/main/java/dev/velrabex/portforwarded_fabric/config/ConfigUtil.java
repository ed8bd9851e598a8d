/*
 * Resolves a configuration file path and makes sure the file exists, first by copying a bundled
 * resource of the same name and otherwise by creating an empty file. It then wraps the file in a
 * Config reader for the requested format. getConfig drives the order: resolve, create if missing,
 * load. RELATIVE paths resolve under user.dir/mods/<mod id>, using the mod id stored by the
 * constructor.
 */
package dev.velrabex.portforwarded_fabric.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public class ConfigUtil {

    /**
     * Static, so constructing another ConfigUtil changes the directory used by every instance.
     */
    private static String myModId;

    public ConfigUtil(String modId) {
        myModId = Objects.requireNonNull(modId, "modId cannot be null");
    }

    public enum Filetype {
        YAML, JSON, XML, TOML
    }

    public enum PathType {
        ABSOLUTE, RELATIVE
    }

    public Config getConfig(String path, Filetype filetype, PathType pathType) {
        File configFile = getConfigFile(path, pathType);
        // getRelativeConfigFile is the source of a null here, when the mod id is empty or the
        // directory cannot be created.
        if (configFile == null) {
            throw new IllegalArgumentException("Invalid pathType: " + pathType);
        }

        // Short-circuits: the resource copy is tried only when the file is absent, and an empty
        // file is created only when that copy returns false.
        if (!configFile.exists() && !copyConfigFromResources(path, pathType, configFile)) {
            System.out.println("Failed to copy configuration file from resources");
            createNewConfig(configFile);
        }

        return loadConfig(configFile, filetype);
    }

    private Config loadConfig(File configFile, Filetype filetype) {
        Config config = null;
        switch (filetype) {
            case YAML -> config = new YAMLConfig(configFile);
            case JSON -> config = new JSONConfig(configFile);
        }
        return config;
    }

    private static boolean copyConfigFromResources(String path, PathType pathType, File configFile) {
        // For a RELATIVE path the whole path string is the resource name; for an ABSOLUTE one only
        // the last name element is used, e.g. "/srv/x/config.yml" looks up "config.yml".
        String fileName = getFileNameFromAbsolutePath(path, pathType);
        ClassLoader classLoader = ConfigUtil.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(fileName)) {
            if (inputStream != null) {
                // Copies line by line and writes the platform line separator after each line, so
                // line endings can differ from the resource.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                     BufferedWriter writer = Files.newBufferedWriter(configFile.toPath())) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    // True only when the resource was found and fully copied; a missing resource
                    // or an IOException falls through to false.
                    return true;
                }
            }
        } catch (IOException e) {
            System.out.println("Error copying configuration from resources: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    private static void createNewConfig(File configFile) {
        try {
            // createNewFile returns false when the file already exists, and getConfig goes on to
            // load whatever file is there either way.
            if (configFile.createNewFile()) {
                System.out.println("New configuration file created: " + configFile.getPath());
            } else {
                System.out.println("Failed to create new configuration file: " + configFile.getPath());
            }
        } catch (IOException e) {
            System.out.println("Error creating new configuration file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private File getConfigFile(String path, PathType pathType) {
        return switch (pathType) {
            case ABSOLUTE -> new File(path);
            case RELATIVE -> getRelativeConfigFile(path);
        };
    }

    private File getRelativeConfigFile(String path) {
        if (myModId != null && !myModId.isEmpty()) {
            // With user.dir "/srv" and mod id "PortForwarded", the directory is
            // /srv/mods/PortForwarded.
            File configDir = new File(System.getProperty("user.dir"), "mods" + File.separator + myModId);
            // mkdirs also creates missing parents; only a failed creation aborts with null.
            if (!configDir.exists() && !configDir.mkdirs()) {
                System.out.println("Failed to create configuration directory: " + configDir.getPath());
                return null;
            }
            return new File(configDir, path);
        } else {
            System.out.println("Mod ID is null, please set the mod ID before calling getConfig()");
            return null;
        }
    }

    private static String getFileNameFromAbsolutePath(String absolutePath, PathType pathType) {
        // An ABSOLUTE path is reduced to its final name element so that it can be found as a
        // classpath resource.
        if (pathType == PathType.ABSOLUTE) {
            Path path = Paths.get(absolutePath);
            return path.getFileName().toString();
        } else {
            return absolutePath;
        }
    }
}
