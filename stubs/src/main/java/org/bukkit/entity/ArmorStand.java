// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand); not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface ArmorStand extends LivingEntity {

    @Override
    EntityEquipment getEquipment();

    void setBasePlate(boolean basePlate);

    void setVisible(boolean visible);

    void setArms(boolean arms);

    void setSmall(boolean small);

    void setMarker(boolean marker);
}
