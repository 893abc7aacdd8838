// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType); not the real server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE,
        FUEL
    }
}
