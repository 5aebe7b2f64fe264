// Stand-in for the Bukkit API: a world and the entities in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class World {
	final String name;
	final List<Entity> entities = new ArrayList<Entity>();

	World(String name) {
		this.name = name;
	}

	public List<Entity> getEntities() {
		return new ArrayList<Entity>(entities);
	}
}
