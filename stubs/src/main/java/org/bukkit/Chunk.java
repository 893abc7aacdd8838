// Stand-in for the Bukkit API (org.bukkit.Chunk); not the real server.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    boolean isLoaded();
}
