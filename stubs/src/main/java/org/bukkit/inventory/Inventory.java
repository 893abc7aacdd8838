// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory); not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items) throws IllegalArgumentException;

    int firstEmpty();

    InventoryHolder getHolder();
}
