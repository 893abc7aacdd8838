// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment); not the real server.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}
