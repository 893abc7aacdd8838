// Stand-in for the Bukkit API (org.bukkit.block.Block); not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {

    Material getType();

    void setType(Material type);

    BlockState getState();

    Block getRelative(BlockFace face);

    World getWorld();

    Location getLocation();

    boolean isPassable();
}
