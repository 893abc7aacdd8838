// Stand-in for the Bukkit API (org.bukkit.entity.Item); not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();
}
