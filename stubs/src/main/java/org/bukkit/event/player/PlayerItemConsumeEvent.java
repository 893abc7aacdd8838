// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerItemConsumeEvent); not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {

    private final ItemStack item;
    private boolean isCancelled;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() {
        // Returns the stored stack itself, where Bukkit hands out a clone.
        return item;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }
}
