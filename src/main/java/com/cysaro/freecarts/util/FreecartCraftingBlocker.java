/*
 * Clears the crafting result whenever any grid slot holds an item tagged as a freecart, fuel can
 * or repair kit, so those plugin items cannot be used up as ingredients. The check runs on each
 * PrepareItemCraftEvent and looks for boolean persistent-data markers under the plugin's
 * namespace.
 */
package com.cysaro.freecarts.util;

import com.cysaro.freecarts.FreeCarts;

import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Prevents freecart items from being used as crafting ingredients.
 */
public class FreecartCraftingBlocker implements Listener {

    private final FreeCarts plugin;

    public FreecartCraftingBlocker(FreeCarts plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority handlers, so they cannot put back the result this handler
     * clears.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareItemCraft(PrepareItemCraftEvent event) {
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (item != null && item.hasItemMeta()) {
                NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                NamespacedKey fuelCanKey = new NamespacedKey(plugin, "fuel_can");
                NamespacedKey repairKitKey = new NamespacedKey(plugin, "repair_kit");
                
                if (item.getItemMeta().getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN) ||
                    item.getItemMeta().getPersistentDataContainer().has(fuelCanKey, VersionUtil.BOOLEAN) ||
                    item.getItemMeta().getPersistentDataContainer().has(repairKitKey, VersionUtil.BOOLEAN)) {
                    
                    // Freecarts, Fuel Cans, and Repair Kits cannot be crafted!
                    event.getInventory().setResult(null);
                    // One tagged item is enough, so the rest of the grid is not checked.
                    return;
                }
            }
        }
    }
}
