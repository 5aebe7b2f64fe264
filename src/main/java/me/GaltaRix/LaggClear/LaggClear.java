/*
 * Removes entities across all loaded worlds in three ways: on a repeating timer, when a collected
 * count reaches a limit, or on command. reloadConfiguration cancels every task this plugin has
 * scheduled, writes the bundled config.yml if none exists, and rereads it. It then starts the
 * repeating limit check and the auto-removal timer, each only if its settings flag is true. Each
 * auto-removal cycle broadcasts a warning at once and schedules lagCmd to run after the warning
 * delay. The /lagg command dispatches clear, reload, killmobs and check, each gated by its own
 * permission.
 */
package me.GaltaRix.LaggClear;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creature;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.plugin.java.JavaPlugin;

public class LaggClear extends JavaPlugin {
	/**
	 * Shared logger used for the enable and disable notices and the missing-config notice.
	 */
	static Logger log = Logger.getLogger("Minecraft");

	public Integer viewDistance = 0;

	public void onEnable() {
		reloadConfiguration();

		log.info("ClearLag is now enabled.");
	}

	public void onDisable() {
		log.info("ClearLag is now disabled.");
	}

	public void reloadConfiguration() {
		// Cancelling first keeps repeated reloads from stacking duplicate repeating tasks. It also
		// drops any removal that startdelay has queued but not yet run.
		getServer().getScheduler().cancelTasks(this);

		if (!new File(this.getDataFolder(), "config.yml").exists()) {
			log.info("Config not found. Generating default config.");
			// Copies the bundled default config only when no config.yml exists, so existing
			// settings are never overwritten.
			this.saveDefaultConfig();
		}

		// Discards the cached configuration. The start methods below read their intervals through
		// getConfig, so they must run after this call to use the new values.
		reloadConfig();
		if (getConfig().getBoolean("settings.enable-limit")) {
			startLimitCheck();
		}
		if (getConfig().getBoolean("settings.enable-scheduler")) {
			startAutoRemoval();
		}
	}

	/**
	 * Queues a single lagCmd run. For example, a warning delay of 10 seconds becomes 200 ticks.
	 */
	public void startdelay() {

		// Config values are in seconds; the scheduler expects ticks (20 per second)
		getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			public void run() {
				lagCmd();
			}

		}, getConfig().getInt("warning.autoremoval-warningdelay") * 20L);

	}

	public void startLimitCheck() {
		// The first delay and the period both use check-interval. For example, 60 gives 1200
		// ticks, so the first check comes one minute after enable or reload, and then once a
		// minute.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				lagCheck();
			}

		}, getConfig().getInt("limit.check-interval") * 20L, getConfig().getInt("limit.check-interval") * 20L);
	}

	public void startAutoRemoval() {
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				// startdelay only queues the removal, so the warning from msg always reaches
				// players before lagCmd runs.
				startdelay();
				msg();
			}

		}, getConfig().getInt("settings.autoremoval-interval") * 20L,
				getConfig().getInt("settings.autoremoval-interval") * 20L);
	}

	public void msg() {

		if (getConfig().getBoolean("warning.autoremoval-warning")) {
			String message = getConfig().getString("warning.autoremoval-warningmessage");
			// Turns every & into the section sign, so a config value such as &c becomes a colour
			// code in chat.
			message = message.replace("&", "§");
			getServer().broadcastMessage(ChatColor.GOLD + "[CLAG] " + message);
		}
	}

	/**
	 * Gathers matches into a set before removing any of them. An entity that matches several
	 * flags, such as an Arrow that is also a Projectile, is added once and counted once.
	 */
	public void lagCmd() {

		LinkedHashSet<Entity> entites = new LinkedHashSet<Entity>();

		for (World world : Bukkit.getServer().getWorlds()) {
			for (Entity e : world.getEntities()) {
				if (e instanceof Item && getConfig().getBoolean("remove.item"))
					entites.add(e);
				if (e instanceof Boat && getConfig().getBoolean("remove.boat"))
					entites.add(e);
				if (e instanceof Minecart && getConfig().getBoolean("remove.minecart"))
					entites.add(e);
				if (e instanceof ExperienceOrb && getConfig().getBoolean("remove.experienceOrb"))
					entites.add(e);
				if (e instanceof Painting && getConfig().getBoolean("remove.painting"))
					entites.add(e);
				if (e instanceof Projectile && getConfig().getBoolean("remove.projectile"))
					entites.add(e);
				if (e instanceof TNTPrimed && getConfig().getBoolean("remove.primed-tnt"))
					entites.add(e);
				if (e instanceof Arrow && getConfig().getBoolean("remove.arrow"))
					entites.add(e);
				if (e instanceof Snowball && getConfig().getBoolean("remove.snowball"))
					entites.add(e);
				if (e instanceof Fireball && getConfig().getBoolean("remove.fireball"))
					entites.add(e);
				if (e instanceof Animals && getConfig().getBoolean("remove.mobs.animals"))
					entites.add(e);
				if (e instanceof Creature && getConfig().getBoolean("remove.mobs.creature"))
					entites.add(e);
				if (e instanceof EnderSignal && getConfig().getBoolean("remove.ender-signal"))
					entites.add(e);
				if (e instanceof Monster && getConfig().getBoolean("remove.mobs.monster"))
					entites.add(e);
			}
		}

		// Removal happens only after both scan loops finish, not while the code is still walking
		// world.getEntities().
		int removed = 0;

		for (Entity entity : entites) {
			entity.remove();
			removed++;
		}

		if (getConfig().getBoolean("settings.broadcast-removal")) {
			// The default text applies when the key is absent. +RemoveAmount is swapped for the
			// count, so removing 37 entities gives "Removed 37 Entities!".
			String message = getConfig().getString("settings.broadcast-message", "Removed +RemoveAmount Entities!");
			message = message.replace("+RemoveAmount", removed + "");
			message = message.replace("&", "§");
			getServer().broadcastMessage(ChatColor.GOLD + "[CLAG] " + ChatColor.GREEN + message);
		}
		entites.clear();
	}

	/**
	 * Works like lagCmd but reads the limit.remove keys and checks no mob categories. Collected
	 * entities are removed only when their total reaches limit.max.
	 */
	public void lagCheck() {

		LinkedHashSet<Entity> entites = new LinkedHashSet<Entity>();
		for (World world : Bukkit.getServer().getWorlds()) {
			for (Entity e : world.getEntities()) {
				if (e instanceof Item && getConfig().getBoolean("limit.remove.item"))
					entites.add(e);
				if (e instanceof Boat && getConfig().getBoolean("limit.remove.boat"))
					entites.add(e);
				if (e instanceof Minecart && getConfig().getBoolean("limit.remove.minecart"))
					entites.add(e);
				if (e instanceof ExperienceOrb && getConfig().getBoolean("limit.remove.experienceOrb"))
					entites.add(e);
				if (e instanceof Painting && getConfig().getBoolean("limit.remove.painting"))
					entites.add(e);
				if (e instanceof Projectile && getConfig().getBoolean("limit.remove.projectile"))
					entites.add(e);
				if (e instanceof TNTPrimed && getConfig().getBoolean("limit.remove.primed-tnt"))
					entites.add(e);
				if (e instanceof Arrow && getConfig().getBoolean("limit.remove.arrow"))
					entites.add(e);
				if (e instanceof Snowball && getConfig().getBoolean("limit.remove.snowball"))
					entites.add(e);
				if (e instanceof Fireball && getConfig().getBoolean("limit.remove.fireball"))
					entites.add(e);
				if (e instanceof EnderSignal && getConfig().getBoolean("limit.remove.ender-signal"))
					entites.add(e);
			}
		}

		int removed = 0;

		int limit = getConfig().getInt("limit.max");

		// Once the limit is reached, every collected entity is removed
		for (Entity entity : entites) {
			// The test never looks at the entity, so either every entity is removed or none is.
			// With limit 500, collecting 499 removes nothing, while collecting 500 removes all
			// 500. A limit of 0 or less removes everything collected on each check.
			if (limit <= entites.size()) {
				entity.remove();
				removed++;
			}
		}

		// Uses the same size test as the loop, so this message appears only on checks that removed
		// entities.
		if (getConfig().getBoolean("settings.broadcast-removal") && (limit <= entites.size()))
			getServer().broadcastMessage(
					ChatColor.GOLD + "[CLAG] " + ChatColor.GREEN + "Limit reached, entities removed!");

		entites.clear();
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Any other label returns false at the end, which makes Bukkit show the command's usage
		// text.
		if (commandLabel.equals("lagg")) {

			if (args.length == 0) {
				sender.sendMessage(ChatColor.GREEN + "[------Available ClearLag Commands------]");
				sender.sendMessage(ChatColor.GOLD + "/lagg check (Counts entitities");
				sender.sendMessage(ChatColor.GOLD + "/lagg reload (Reloads the plugin)");
				sender.sendMessage(ChatColor.GOLD + "/lagg clear (Clears all entities)");
				sender.sendMessage(ChatColor.GOLD + "/lagg killmobs (kills all mobs)");
				sender.sendMessage(ChatColor.GREEN + "[------------------------------------]");

				return true;
			}

			// Subcommands match case-insensitively and accept short forms. An unknown subcommand
			// or a missing permission falls through every branch to return false.
			if (args.length == 1) {
				int removed;
				// Uses the same collect-then-remove approach as lagCmd, but with the
				// command-remove keys. The count is sent only to the sender, not broadcast.
				if ((args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("c"))
						&& sender.hasPermission("lagg.clear")) {
					LinkedHashSet<Entity> entites = new LinkedHashSet<Entity>();
					for (World world : Bukkit.getServer().getWorlds()) {
						for (Entity e : world.getEntities()) {
							if (e instanceof Item && getConfig().getBoolean("command-remove.item"))
								entites.add(e);
							if (e instanceof Boat && getConfig().getBoolean("command-remove.boat"))
								entites.add(e);
							if (e instanceof Minecart && getConfig().getBoolean("command-remove.minecart"))
								entites.add(e);
							if (e instanceof ExperienceOrb && getConfig().getBoolean("command-remove.experienceOrb"))
								entites.add(e);
							if (e instanceof Painting && getConfig().getBoolean("command-remove.painting"))
								entites.add(e);
							if (e instanceof Projectile && getConfig().getBoolean("command-remove.projectile"))
								entites.add(e);
							if (e instanceof TNTPrimed && getConfig().getBoolean("command-remove.primed-tnt"))
								entites.add(e);
							if (e instanceof Arrow && getConfig().getBoolean("command-remove.arrow"))
								entites.add(e);
							if (e instanceof Snowball && getConfig().getBoolean("command-remove.snowball"))
								entites.add(e);
							if (e instanceof Fireball && getConfig().getBoolean("command-remove.fireball"))
								entites.add(e);
							if (e instanceof Animals && getConfig().getBoolean("command-remove.mobs.animals"))
								entites.add(e);
							if (e instanceof Creature && getConfig().getBoolean("command-remove.mobs.creature"))
								entites.add(e);
							if (e instanceof EnderSignal && getConfig().getBoolean("command-remove.ender-signal"))
								entites.add(e);
							if (e instanceof Monster && getConfig().getBoolean("command-remove.mobs.monster"))
								entites.add(e);
						}
					}
					removed = 0;
					for (Entity entity : entites) {
						entity.remove();
						removed++;
					}
					sender.sendMessage(ChatColor.GOLD + "[CLAG] " + ChatColor.AQUA + "You just removed " + removed
							+ " entities!");
					entites.clear();
					return true;
				}
				if ((args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("r"))
						&& sender.hasPermission("lagg.reload")) {
					// Restarts the timers, so edited intervals and enable flags take effect
					// without restarting the server.
					reloadConfiguration();
					sender.sendMessage(ChatColor.GOLD + "[CLAG] " + ChatColor.GREEN + "Reloaded config from disk!");
					return true;
				}

				if ((args[0].equalsIgnoreCase("killmobs") || args[0].equalsIgnoreCase("km"))
						&& sender.hasPermission("lagg.killmob")) {

					removed = 0;
					for (World world : Bukkit.getServer().getWorlds()) {
						for (Entity e : world.getEntities()) {
							// Animals and Monster are both Creature; count each mob once
							if (e instanceof Animals || e instanceof Monster || e instanceof Creature) {
								e.remove();
								removed++;
							}
						}
					}
					sender.sendMessage(ChatColor.GOLD + "[CLAG] " + ChatColor.GREEN + removed
							+ " Mobs have been removed!");
					return true;
				}
				if ((args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("ch"))
						&& sender.hasPermission("lagg.check")) {

					// Only counts; nothing is removed. items gathers every enabled non-mob kind,
					// not only dropped items.
					int players = 0;
					int items = 0;
					int mobs = 0;
					for (World world : Bukkit.getServer().getWorlds()) {
						for (Entity e : world.getEntities()) {

							if (e instanceof Item && getConfig().getBoolean("check.item"))
								items++;
							if (e instanceof Boat && getConfig().getBoolean("check.boat"))
								items++;
							if (e instanceof Minecart && getConfig().getBoolean("check.minecart"))
								items++;
							if (e instanceof ExperienceOrb && getConfig().getBoolean("check.experienceOrb"))
								items++;
							if (e instanceof Painting && getConfig().getBoolean("check.painting"))
								items++;
							// In this else-if chain, a projectile counted under check.projectile
							// skips the arrow, snowball and fireball branches, so an arrow adds 1,
							// not 2. With check.projectile off, an arrow falls through to the
							// check.arrow test.
							if (e instanceof Projectile && getConfig().getBoolean("check.projectile"))
								items++;
							else if (e instanceof TNTPrimed && getConfig().getBoolean("check.primed-tnt"))
								items++;
							else if (e instanceof Arrow && getConfig().getBoolean("check.arrow"))
								items++;
							else if (e instanceof Snowball && getConfig().getBoolean("check.snowball"))
								items++;
							else if (e instanceof Fireball && getConfig().getBoolean("check.fireball"))
								items++;
							if (e instanceof EnderSignal && getConfig().getBoolean("check.ender-signal"))
								items++;
							// Monster is tested first. A mob whose own flag is off can still be
							// counted by a later branch, for example a monster under
							// check.mobs.creature.
							if (e instanceof Monster && getConfig().getBoolean("check.mobs.monster"))
								mobs++;
							else if (e instanceof Animals && getConfig().getBoolean("check.mobs.animals"))
								mobs++;
							else if (e instanceof Creature && getConfig().getBoolean("check.mobs.creature"))
								mobs++;
							// Players are counted whatever the config says.
							if (e instanceof Player)
								players++;
						}
					}

					sender.sendMessage(ChatColor.GREEN + " [-------Current entities-------]");
					sender.sendMessage(ChatColor.AQUA + "   Items On the ground: " + items);
					sender.sendMessage(ChatColor.AQUA + "   Mobs alive: " + mobs);
					sender.sendMessage(ChatColor.AQUA + "   Players alive: " + players);
					sender.sendMessage(ChatColor.GREEN + " [---------------------------]");
					return true;
				}
			}
		}
		// Reached for other labels, unknown subcommands, missing permissions, or more than one
		// argument.
		return false;
	}
}
