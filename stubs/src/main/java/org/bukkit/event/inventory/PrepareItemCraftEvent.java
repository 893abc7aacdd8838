// Stand-in for the Bukkit API (org.bukkit.event.inventory.PrepareItemCraftEvent); not the real server.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {

    private final CraftingInventory matrix;

    /**
     * isRepair is dropped, unlike Bukkit, which exposes it.
     */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.matrix = what;
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
    }
}
