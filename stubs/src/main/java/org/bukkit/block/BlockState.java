// Stand-in for the Bukkit API (org.bukkit.block.BlockState); not the real server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.metadata.Metadatable;

public interface BlockState extends Metadatable {

    Material getType();
}
