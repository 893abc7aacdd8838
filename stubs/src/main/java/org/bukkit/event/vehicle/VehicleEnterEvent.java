// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleEnterEvent); not the real server.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleEnterEvent extends VehicleEvent implements Cancellable {

    private final Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) {
        super(vehicle);
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
    }

    @Override
    public boolean isCancelled() {
        // Always false, as Bukkit's setCancelled is absent here.
        return cancelled;
    }
}
