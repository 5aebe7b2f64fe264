// Stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), GREEN('a'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "§" + code;
	}
}
