// Stand-in for the Bukkit API (org.bukkit.entity.minecart.StorageMinecart); not the real server.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;
import org.bukkit.inventory.InventoryHolder;

public interface StorageMinecart extends Minecart, InventoryHolder {
}
