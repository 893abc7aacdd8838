// Stand-in for the Bukkit API (org.bukkit.inventory.EquipmentSlot); not the real server.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
