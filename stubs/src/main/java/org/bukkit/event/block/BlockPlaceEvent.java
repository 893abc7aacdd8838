// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPlaceEvent); not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancel;

    /**
     * Drops replacedBlockState, placedAgainst, canBuild and hand, which Bukkit keeps and exposes
     * through getters.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand,
            Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.itemInHand = itemInHand;
        this.player = thePlayer;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
