// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType); not the real server.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;
import standin.entity.StandInPotionEffectType;

public abstract class PotionEffectType {

    /**
     * Only these sixteen effect types exist in this stub, unlike Bukkit, which defines every
     * vanilla effect, such as WITHER and HUNGER.
     */
    public static final PotionEffectType SPEED = register("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = register("slowness", "SLOW");
    public static final PotionEffectType HASTE = register("haste", "FAST_DIGGING");
    public static final PotionEffectType STRENGTH = register("strength", "INCREASE_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = register("jump_boost", "JUMP");
    public static final PotionEffectType CONFUSION = register("nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = register("regeneration", "REGENERATION");
    public static final PotionEffectType RESISTANCE = register("resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance", "FIRE_RESISTANCE");
    public static final PotionEffectType INVISIBILITY = register("invisibility", "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = register("blindness", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = register("night_vision", "NIGHT_VISION");
    public static final PotionEffectType WEAKNESS = register("weakness", "WEAKNESS");
    public static final PotionEffectType POISON = register("poison", "POISON");
    public static final PotionEffectType GLOWING = register("glowing", "GLOWING");
    public static final PotionEffectType LEVITATION = register("levitation", "LEVITATION");

    private static PotionEffectType register(String key, String name) {
        return new StandInPotionEffectType(NamespacedKey.minecraft(key), name);
    }

    public abstract String getName();
}
