// Stand-in for the Bukkit API (org.bukkit.entity.EntityType); not the real server.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.entity.minecart.StorageMinecart;

/**
 * Lists only a few of Bukkit's entity types. The name used by getName and fromName is derived here
 * from the lower-cased constant (ARMOR_STAND gives "armor_stand"), whereas Bukkit stores each
 * name.
 */
public enum EntityType {
    ITEM(Item.class),
    ARROW(Arrow.class),
    TNT(TNTPrimed.class),
    ARMOR_STAND(ArmorStand.class),
    MINECART(RideableMinecart.class),
    CHEST_MINECART(StorageMinecart.class),
    CHICKEN(Chicken.class),
    CREEPER(Creeper.class),
    GHAST(Ghast.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    ITEM_DISPLAY(ItemDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    public String getName() {
        return this == UNKNOWN ? null : name().toLowerCase(Locale.ROOT);
    }

    public boolean isSpawnable() {
        return clazz != null && this != PLAYER;
    }

    /** The type of this name, e.g. "armor_stand"; null when unknown. */
    public static EntityType fromName(String name) {
        if (name == null) {
            return null;
        }
        for (EntityType type : values()) {
            if (type != UNKNOWN && type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
