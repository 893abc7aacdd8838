// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerDropItemEvent); not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {

    private final Item drop;
    private boolean cancel;

    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
        this.drop = drop;
    }

    public Item getItemDrop() {
        return drop;
    }

    @Override
    public boolean isCancelled() {
        // Always false, as Bukkit's setCancelled is absent here.
        return cancel;
    }
}
