// Stand-in for the Bukkit API: runs due tasks once per tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<Task>();
	private long now;

	private static class Task {
		Object plugin;
		Runnable task;
		long next, period;
	}

	public void scheduleSyncDelayedTask(Object plugin, Runnable task, long delay) {
		scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	/**
	 * Bukkit returns an int task id here; this returns nothing.
	 */
	public void scheduleSyncRepeatingTask(Object plugin, Runnable task, long delay, long period) {
		Task t = new Task();
		t.plugin = plugin;
		t.task = task;
		t.next = now + delay;
		t.period = period;
		tasks.add(t);
	}

	public void cancelTasks(Object plugin) {
		tasks.removeIf(t -> t.plugin == plugin);
	}

	public void tick() {
		now++;
		// A copy, so that a task may schedule or cancel tasks while it runs
		for (Task t : new ArrayList<Task>(tasks)) {
			if (t.next <= now && tasks.contains(t)) {
				if (t.period > 0)
					t.next += t.period;
				else
					tasks.remove(t);
				t.task.run();
			}
		}
	}
}
