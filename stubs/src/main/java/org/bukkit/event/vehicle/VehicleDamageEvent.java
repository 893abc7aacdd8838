// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleDamageEvent); not the real server.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {

    private final Entity attacker;
    private boolean cancelled;

    /**
     * The damage argument is dropped; Bukkit keeps it for getDamage and setDamage.
     */
    public VehicleDamageEvent(Vehicle vehicle, Entity attacker, double damage) {
        super(vehicle);
        this.attacker = attacker;
    }

    public Entity getAttacker() {
        return attacker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
