// Stand-in for a Bukkit server: loads plugins/*.jar, ticks 20 times a second and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	final Map<String, Player> players = new ConcurrentHashMap<>();
	public final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
	public volatile boolean running = true;
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final World world = new World();
	private final Queue<String> console = new ConcurrentLinkedQueue<>();

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.loadPlugins();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::console));
		reader.setDaemon(true);
		reader.start();
		while (server.running) {
			long next = System.currentTimeMillis() + 50;
			server.tick();
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
		server.disablePlugins();
		System.exit(0);
	}

	public Server() {
		Bukkit.server = this;
		Runtime.getRuntime().addShutdownHook(new Thread(this::disablePlugins));
	}

	public void loadPlugins() {
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			try {
				URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
				Map<String, String> description;
				try (InputStream in = loader.findResource("plugin.yml").openStream()) {
					description = new Yaml().load(in);
				}
				JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
				plugin.name = description.get("name");
				plugin.server = this;
				plugin.dataFolder = new File("plugins", plugin.name);
				plugin.onEnable();
				plugins.add(plugin);
				System.out.println("Enabled " + plugin.name);
			} catch (Exception e) {
				System.out.println("Could not enable " + jar.getName() + ": " + e.getMessage());
			}
		}
	}

	public synchronized void disablePlugins() {
		for (JavaPlugin plugin : plugins) {
			System.out.println("Disabling " + plugin.name);
			plugin.onDisable();
		}
		plugins.clear();
	}

	public void console(String line) {
		console.add(line);
	}

	public void tick() {
		for (String line; (line = console.poll()) != null; ) {
			try {
				command(line.trim().split("\\s+"));
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		scheduler.tick();
	}

	private void command(String[] words) throws Exception {
		String name = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "join" -> {
				players.put(name, new Player(name));
				pluginManager.callEvent(new PlayerJoinEvent());
			}
			case "quit" -> players.remove(name);
			case "move" -> pluginManager.callEvent(new PlayerMoveEvent());
			case "place" -> pluginManager.callEvent(new BlockPlaceEvent());
			case "break" -> pluginManager.callEvent(new BlockBreakEvent());
			case "interact" -> pluginManager.callEvent(new PlayerInteractEvent());
			case "lag" -> Thread.sleep(Long.parseLong(name) * 1000);
			case "stop" -> shutdown();
			default -> System.out.println("Commands: join|quit|move|place|break|interact NAME, lag SECONDS, stop");
		}
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Only prints the names; Bukkit's savePlayers writes the loaded players to disk.
	 */
	public void savePlayers() {
		System.out.println("Saved players " + players.keySet());
	}

	/**
	 * Always this one world; Bukkit lists every loaded world.
	 */
	public List<World> getWorlds() {
		return List.of(world);
	}

	/**
	 * Only clears running, which just main's loop reads; a Server ticked by hand keeps going,
	 * while Bukkit's shutdown stops the server.
	 */
	public void shutdown() {
		running = false;
	}
}
