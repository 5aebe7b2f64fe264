/*
 * Runs the plug-in compiled into target/classes inside the stub server: each test enables it on a
 * temporary plugins folder, summons proxy entities and sends commands as console lines, advances
 * the stub scheduler tick by tick, and checks the messages kept in out together with entity counts
 * over both worlds. Setting allowed to false makes the console's permission checks fail. Some
 * tests change settings by editing config.yml on disk and then dispatching lagg r.
 */
package me.GaltaRix.LaggClear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaggClearTest {
	static final String WARNING = "§6[CLAG] §cEntities will be removed in 30 seconds!";

	@TempDir
	File plugins;
	List<String> out = new ArrayList<String>();
	boolean allowed = true;
	// The console: it keeps what is broadcast and what it is told
	Server server = new Server() {
		public void broadcastMessage(String message) {
			out.add(message);
		}

		public void sendMessage(String message) {
			out.add(message);
		}

		public boolean hasPermission(String permission) {
			return allowed;
		}
	};

	void start() throws Exception {
		// Each call loads and enables a new plug-in instance, but the scheduler belongs to server
		// and keeps any tasks already scheduled.
		server.load(new File("target/classes"), plugins);
	}

	void run(String... lines) throws Exception {
		for (String line : lines)
			server.dispatch(server, line);
	}

	void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			server.getScheduler().tick();
	}

	long count(String kind) throws Exception {
		// Matches by stub interface, so Entity counts everything and Monster only monsters; an
		// unknown kind throws ClassNotFoundException.
		Class<?> type = Class.forName("org.bukkit.entity." + kind);
		return server.getWorlds().stream().flatMap(w -> w.getEntities().stream()).filter(type::isInstance).count();
	}

	Path config() {
		return plugins.toPath().resolve("LaggClear/config.yml");
	}

	@Test
	void enableWritesDefaultConfigOnlyWhenMissing() throws Exception {
		start();
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config()));
		// Enabling again must keep this edited file, so the default is copied only when config.yml
		// is missing.
		Files.writeString(config(), "settings:\n");
		start();
		assertEquals("settings:\n", Files.readString(config()));
	}

	@Test
	void limitCheckRemovesCountedKindsOnceMaxIsReached() throws Exception {
		start();
		// 150 items and 49 arrows make 199 removable entities, and the check at tick 200 removes
		// nothing; the five monsters stay throughout.
		run("summon Item 150", "summon Arrow 49 world_nether", "summon Monster 5");
		tick(200);
		assertEquals(204, count("Entity"));
		run("summon ExperienceOrb");
		// The orb makes 200 removable entities; the next check falls at tick 400, so 199 ticks
		// change nothing and the 200th removes everything but the monsters.
		tick(199);
		assertEquals(205, count("Entity"));
		tick(1);
		assertEquals(5, count("Entity"));
		assertEquals(5, count("Monster"));
		assertEquals(List.of("§6[CLAG] §aLimit reached, entities removed!"), out);
		// an arrow is a projectile too, and counts once
		Files.writeString(config(), Files.readString(config()).replace("projectile: false", "projectile: true"));
		// 100 arrows counted twice would make 200 and be removed; 105 left after 200 ticks shows
		// each counts once.
		run("lagg r", "summon Arrow 100");
		tick(200);
		assertEquals(105, count("Entity"));
	}

	@Test
	void timedRemovalWarnsThenRemovesAfterDelay() throws Exception {
		start();
		run("summon Item 3", "summon Fireball 1 world_nether", "summon Monster 1 world_nether", "summon Animals 2",
				"summon Boat");
		// 6600 ticks is 330 seconds at 20 ticks a second: the 300 of interval plus the 30 the
		// warning names. The items, the fireball and the monster go (5), and the animals and the
		// boat stay (3).
		tick(6599);
		assertEquals(List.of(WARNING), out);
		assertEquals(8, count("Entity"));
		tick(1);
		assertEquals(List.of(WARNING, "§6[CLAG] §aRemoved 5 Entities!"), out);
		assertEquals(3, count("Entity"));
		assertEquals(2, count("Animals"));
	}

	@Test
	void laggAloneListsCommands() throws Exception {
		start();
		run("lagg");
		assertEquals(6, out.size());
		assertEquals("§6/lagg clear (Clears all entities)", out.get(3));
	}

	@Test
	void clearRemovesCommandRemoveKinds() throws Exception {
		start();
		run("summon Item 2", "summon Snowball 1 world_nether", "summon Monster 1 world_nether", "summon Animals",
				"summon Minecart", "lagg clear", "summon Item", "lagg c");
		assertEquals(List.of("§6[CLAG] §bYou just removed 4 entities!", "§6[CLAG] §bYou just removed 1 entities!"), out);
		assertEquals(2, count("Entity"));
		assertEquals(1, count("Animals"));
	}

	@Test
	void reloadReadsConfigAgainWithoutDoublingTasks() throws Exception {
		start();
		Files.writeString(config(), Files.readString(config()).replace("interval: 300", "interval: 1"));
		// Two reloads in a row must leave one timer: with interval 1, 40 ticks give two warnings,
		// not four.
		run("lagg reload", "lagg r");
		out.clear();
		tick(40);
		assertEquals(List.of(WARNING, WARNING), out);
		Files.writeString(config(), Files.readString(config()).replace("enable-scheduler: true", "enable-scheduler: false"));
		run("lagg r");
		tick(40);
		assertEquals(List.of(WARNING, WARNING, "§6[CLAG] §aReloaded config from disk!"), out);
	}

	@Test
	void killmobsRemovesMobsButNotPlayersOrItems() throws Exception {
		start();
		run("summon Monster 2", "summon Animals 1 world_nether", "summon Creature", "summon Player 2 world_nether",
				"summon Item", "lagg killmobs", "summon Monster", "lagg km");
		// The two monsters, the animal and the creature make 4; players and the item are not mobs.
		assertEquals(List.of("§6[CLAG] §a4 Mobs have been removed!", "§6[CLAG] §a1 Mobs have been removed!"), out);
		assertEquals(3, count("Entity"));
		assertEquals(2, count("Player"));
	}

	@Test
	void checkCountsItemsMobsAndPlayers() throws Exception {
		start();
		run("summon Item 2", "summon Arrow 1 world_nether", "summon Boat", "summon Monster",
				"summon Animals 1 world_nether", "summon Player 2", "lagg check", "lagg ch");
		List<String> counts = List.of("§b   Items On the ground: 3", "§b   Mobs alive: 2", "§b   Players alive: 2");
		// Each check prints five lines with the counts at positions 1 to 3, so the second check
		// starts at 5 and, after one reload line, the third at 11.
		assertEquals(counts, out.subList(1, 4));
		assertEquals(counts, out.subList(6, 9));
		// an arrow is a projectile and a monster is a creature, and each counts once
		Files.writeString(config(), Files.readString(config()).replace("projectile: false", "projectile: true")
				.replace("creature: false", "creature: true"));
		run("lagg r", "lagg check");
		assertEquals(counts, out.subList(12, 15));
		assertEquals(8, count("Entity"));
	}

	@Test
	void mistakenCommandShowsUsageAndRemovesNothing() throws Exception {
		start();
		run("summon Item 3", "summon Monster", "lagg foo", "lagg clear now");
		allowed = false;
		run("lagg clear", "lagg km", "lagg reload", "lagg check");
		// Two bad subcommands and four refused for want of permission each make onCommand return
		// false, so dispatch prints the plugin.yml usage with <command> replaced by lagg; no
		// entity is removed.
		assertEquals(Collections.nCopies(6, "/lagg [clear|reload|killmobs|check]"), out);
		assertEquals(4, count("Entity"));
	}
}
