// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleUpdateEvent); not the real server.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;

public class VehicleUpdateEvent extends VehicleEvent {

    public VehicleUpdateEvent(Vehicle vehicle) {
        super(vehicle);
    }
}
