// Stand-in for the Bukkit API: a player, who reads messages in the console.
package org.bukkit.entity;

public class Player {
	private final String name;

	public Player(String name) {
		this.name = name;
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}
}
