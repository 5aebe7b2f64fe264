// Stand-in for the Bukkit API: a YAML file, its keys read as dotted paths through nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Object root;

	public FileConfiguration(File file) {
		try (Reader in = Files.newBufferedReader(file.toPath())) {
			root = new Yaml().load(in);
		} catch (IOException e) {
			// A missing or unreadable file throws here, unlike Bukkit's
			// YamlConfiguration.loadConfiguration, which logs the error and returns an empty
			// configuration.
			throw new UncheckedIOException(e);
		}
	}

	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public int getInt(String path) {
		return get(path) instanceof Number n ? n.intValue() : 0;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}
}
