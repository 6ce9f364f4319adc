// Stand-in for the Bukkit API: reads a YAML map.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

public class ConfigurationSection {
	/**
	 * Keys are looked up at the top level only; Bukkit also resolves dotted paths such as a.b into
	 * nested sections.
	 */
	private final Map<?, ?> map;

	public ConfigurationSection(Map<?, ?> map) {
		this.map = map == null ? Map.of() : map;
	}

	public long getLong(String path) {
		return map.get(path) instanceof Number n ? n.longValue() : 0;
	}

	public int getInt(String path) {
		return (int) getLong(path);
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		return map.get(path) instanceof Boolean b ? b : def;
	}

	public String getString(String path) {
		Object value = map.get(path);
		return value == null ? null : value.toString();
	}

	public List<String> getStringList(String path) {
		return getList(path).stream().map(String::valueOf).toList();
	}

	public List<Integer> getIntegerList(String path) {
		return getList(path).stream().filter(Number.class::isInstance).map(n -> ((Number) n).intValue()).toList();
	}

	public List<Map<?, ?>> getMapList(String path) {
		return getList(path).stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList();
	}

	public ConfigurationSection getConfigurationSection(String path) {
		return map.get(path) instanceof Map<?, ?> m ? new ConfigurationSection(m) : null;
	}

	private List<?> getList(String path) {
		return map.get(path) instanceof List<?> list ? list : List.of();
	}
}
