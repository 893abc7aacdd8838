// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView); not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    String getTitle();
}
