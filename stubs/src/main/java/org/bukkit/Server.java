// Stand-in for a Minecraft server: loads a plug-in, ticks its scheduler and takes console lines.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
	private Map<?, ?> commands;
	private JavaPlugin plugin;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.load(new File(args[0]), new File("plugins"));
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine())
				lines.add(in.nextLine());
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// 20 ticks a second, console lines between them on this one thread
		for (long next = System.currentTimeMillis();;) {
			String line = lines.poll(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line == null) {
				server.scheduler.tick();
				next += 50;
			} else if (line.trim().equals("stop")) {
				break;
			} else {
				try {
					server.dispatch(server, line);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
		server.scheduler.cancelTasks(server.plugin);
		server.plugin.onDisable();
	}

	// Loads the plug-in named by plugin.yml in a jar or classes folder, and enables it
	public void load(File jar, File plugins) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
		Map<?, ?> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = (Map<?, ?>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.server = this;
		plugin.dataFolder = new File(plugins, (String) description.get("name"));
		Bukkit.server = this;
		plugin.onEnable();
	}

	public void dispatch(CommandSender sender, String line) throws ClassNotFoundException {
		String[] words = line.trim().replaceFirst("^/", "").split(" +");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		Map<?, ?> command = (Map<?, ?>) commands.get(words[0]);
		if (words[0].equals("summon")) {
			Class<?> kind = Class.forName("org.bukkit.entity." + args[0]);
			World world = worlds.stream().filter(w -> w.name.equals(args.length > 2 ? args[2] : "world")).findFirst().get();
			for (int i = args.length > 1 ? Integer.parseInt(args[1]) : 1; i > 0; i--)
				world.entities.add((Entity) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind },
						(proxy, method, a) -> {
							if (method.getName().equals("remove"))
								world.entities.removeIf(e -> e == proxy);
							// each entity is equal only to itself
							return method.getName().equals("equals") ? proxy == a[0]
									: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
						}));
		} else if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, new Command(), words[0], args)) {
			sender.sendMessage(((String) command.get("usage")).replace("<command>", words[0]));
		}
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public List<World> getWorlds() {
		return worlds;
	}

	/**
	 * Prints to standard output and returns nothing, unlike Bukkit, which sends the message to
	 * online players and returns how many received it.
	 */
	public void broadcastMessage(String message) {
		System.out.println(message);
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}

	public boolean hasPermission(String permission) {
		return true;
	}
}
