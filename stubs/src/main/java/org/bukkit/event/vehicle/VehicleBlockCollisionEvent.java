// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleBlockCollisionEvent); not the real server.
package org.bukkit.event.vehicle;

import org.bukkit.block.Block;
import org.bukkit.entity.Vehicle;

public class VehicleBlockCollisionEvent extends VehicleEvent {

    private final Block block;

    public VehicleBlockCollisionEvent(Vehicle vehicle, Block block) {
        super(vehicle);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
