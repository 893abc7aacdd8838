// Stand-in for the Bukkit API (org.bukkit.entity.ItemDisplay); not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {

    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
