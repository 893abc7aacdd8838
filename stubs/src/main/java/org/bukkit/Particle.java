// Stand-in for the Bukkit API (org.bukkit.Particle); not the real server.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Lists only some of Bukkit's particles, so code naming others, such as DUST, will not compile
 * against this stub.
 */
public enum Particle {
    POOF,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    BUBBLE,
    SPLASH,
    FISHING,
    UNDERWATER,
    CRIT,
    ENCHANTED_HIT,
    SMOKE,
    LARGE_SMOKE,
    EFFECT,
    INSTANT_EFFECT,
    WITCH,
    DRIPPING_WATER,
    DRIPPING_LAVA,
    ANGRY_VILLAGER,
    HAPPY_VILLAGER,
    MYCELIUM,
    NOTE,
    PORTAL,
    ENCHANT,
    FLAME,
    LAVA,
    CLOUD,
    ITEM_SNOWBALL,
    ITEM_SLIME,
    HEART,
    ITEM(ItemStack.class),
    BLOCK(BlockData.class),
    RAIN,
    ELDER_GUARDIAN,
    END_ROD,
    DAMAGE_INDICATOR,
    SWEEP_ATTACK,
    FALLING_DUST(BlockData.class),
    TOTEM_OF_UNDYING,
    SPIT,
    SQUID_INK,
    BUBBLE_POP,
    DOLPHIN,
    SNEEZE,
    CAMPFIRE_COSY_SMOKE,
    COMPOSTER,
    SOUL_FIRE_FLAME,
    SOUL,
    SMALL_FLAME,
    SNOWFLAKE,
    WAX_ON,
    WAX_OFF,
    ELECTRIC_SPARK,
    SCRAPE,
    GLOW,
    BLOCK_MARKER(BlockData.class),
    DUST_PLUME,
    WHITE_SMOKE,
    GUST;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}
