// Stand-in for the Bukkit API: the server's one world.
package org.bukkit;

public class World {
	public void save() {
		System.out.println("Saved world");
	}
}
