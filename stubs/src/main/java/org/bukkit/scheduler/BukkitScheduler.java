// Stand-in for the Bukkit API: repeating tasks counted in server ticks.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private record Task(Runnable runnable, long period, boolean async, long[] next) {
	}

	private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
	private final AtomicInteger ids = new AtomicInteger();
	private volatile long tick;

	/**
	 * The plugin is ignored, so tasks outlive their plugin's disable; Bukkit cancels a disabled
	 * plugin's tasks.
	 */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		return schedule(task, delay, period, false);
	}

	public int runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
		return schedule(task, delay, period, true);
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	private int schedule(Runnable runnable, long delay, long period, boolean async) {
		int id = ids.incrementAndGet();
		tasks.put(id, new Task(runnable, Math.max(1, period), async, new long[] {tick + Math.max(1, delay)}));
		return id;
	}

	public void tick() {
		tick++;
		for (Task task : tasks.values()) {
			if (task.next[0] <= tick) {
				task.next[0] += task.period;
				if (task.async) {
					new Thread(() -> run(task)).start();
				} else {
					run(task);
				}
			}
		}
	}

	private static void run(Task task) {
		try {
			task.runnable.run();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
