// Stand-in for the Bukkit API (org.bukkit.event.block.BlockExplodeEvent); not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private boolean cancel;

    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield, ExplosionResult result) {
        super(what);
    }

    @Override
    public boolean isCancelled() {
        // Always false, since this stub lacks the setCancelled that Bukkit's event has.
        return cancel;
    }
}
