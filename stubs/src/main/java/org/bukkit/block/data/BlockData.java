// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData); not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();
}
