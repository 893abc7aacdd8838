// Stand-in for the Bukkit API (org.bukkit.Sound); not the real server.
package org.bukkit;

import standin.world.StandInSound;

/**
 * Only a short list of sounds is declared here, unlike Bukkit, whose Sound has a constant for each
 * game sound.
 */
public interface Sound {

    Sound AMBIENT_CAVE = StandInSound.register("AMBIENT_CAVE");
    Sound BLOCK_ANVIL_LAND = StandInSound.register("BLOCK_ANVIL_LAND");
    Sound BLOCK_ANVIL_PLACE = StandInSound.register("BLOCK_ANVIL_PLACE");
    Sound BLOCK_ANVIL_USE = StandInSound.register("BLOCK_ANVIL_USE");
    Sound BLOCK_BARREL_CLOSE = StandInSound.register("BLOCK_BARREL_CLOSE");
    Sound BLOCK_BARREL_OPEN = StandInSound.register("BLOCK_BARREL_OPEN");
    Sound BLOCK_BEACON_ACTIVATE = StandInSound.register("BLOCK_BEACON_ACTIVATE");
    Sound BLOCK_BEACON_DEACTIVATE = StandInSound.register("BLOCK_BEACON_DEACTIVATE");
    Sound BLOCK_BEACON_POWER_SELECT = StandInSound.register("BLOCK_BEACON_POWER_SELECT");
    Sound BLOCK_CHEST_CLOSE = StandInSound.register("BLOCK_CHEST_CLOSE");
    Sound BLOCK_CHEST_LOCKED = StandInSound.register("BLOCK_CHEST_LOCKED");
    Sound BLOCK_CHEST_OPEN = StandInSound.register("BLOCK_CHEST_OPEN");
    Sound BLOCK_ENDER_CHEST_CLOSE = StandInSound.register("BLOCK_ENDER_CHEST_CLOSE");
    Sound BLOCK_ENDER_CHEST_OPEN = StandInSound.register("BLOCK_ENDER_CHEST_OPEN");
    Sound BLOCK_FIRE_EXTINGUISH = StandInSound.register("BLOCK_FIRE_EXTINGUISH");
    Sound BLOCK_GLASS_BREAK = StandInSound.register("BLOCK_GLASS_BREAK");
    Sound BLOCK_IRON_DOOR_CLOSE = StandInSound.register("BLOCK_IRON_DOOR_CLOSE");
    Sound BLOCK_IRON_DOOR_OPEN = StandInSound.register("BLOCK_IRON_DOOR_OPEN");
    Sound BLOCK_LAVA_POP = StandInSound.register("BLOCK_LAVA_POP");
    Sound BLOCK_LEVER_CLICK = StandInSound.register("BLOCK_LEVER_CLICK");
    Sound BLOCK_METAL_BREAK = StandInSound.register("BLOCK_METAL_BREAK");
    Sound BLOCK_METAL_PLACE = StandInSound.register("BLOCK_METAL_PLACE");
    Sound BLOCK_NOTE_BLOCK_BASS = StandInSound.register("BLOCK_NOTE_BLOCK_BASS");
    Sound BLOCK_NOTE_BLOCK_BELL = StandInSound.register("BLOCK_NOTE_BLOCK_BELL");
    Sound BLOCK_NOTE_BLOCK_CHIME = StandInSound.register("BLOCK_NOTE_BLOCK_CHIME");
    Sound BLOCK_NOTE_BLOCK_HARP = StandInSound.register("BLOCK_NOTE_BLOCK_HARP");
    Sound BLOCK_NOTE_BLOCK_HAT = StandInSound.register("BLOCK_NOTE_BLOCK_HAT");
    Sound BLOCK_NOTE_BLOCK_PLING = StandInSound.register("BLOCK_NOTE_BLOCK_PLING");
    Sound BLOCK_NOTE_BLOCK_SNARE = StandInSound.register("BLOCK_NOTE_BLOCK_SNARE");
    Sound BLOCK_PISTON_EXTEND = StandInSound.register("BLOCK_PISTON_EXTEND");
    Sound BLOCK_PISTON_CONTRACT = StandInSound.register("BLOCK_PISTON_CONTRACT");
    Sound BLOCK_STONE_BREAK = StandInSound.register("BLOCK_STONE_BREAK");
    Sound BLOCK_STONE_PLACE = StandInSound.register("BLOCK_STONE_PLACE");
    Sound BLOCK_WOOD_BREAK = StandInSound.register("BLOCK_WOOD_BREAK");
    Sound BLOCK_WOOD_PLACE = StandInSound.register("BLOCK_WOOD_PLACE");
    Sound ENTITY_ARROW_HIT_PLAYER = StandInSound.register("ENTITY_ARROW_HIT_PLAYER");
    Sound ENTITY_BAT_TAKEOFF = StandInSound.register("ENTITY_BAT_TAKEOFF");
    Sound ENTITY_BLAZE_SHOOT = StandInSound.register("ENTITY_BLAZE_SHOOT");
    Sound ENTITY_CHICKEN_EGG = StandInSound.register("ENTITY_CHICKEN_EGG");
    Sound ENTITY_CREEPER_PRIMED = StandInSound.register("ENTITY_CREEPER_PRIMED");
    Sound ENTITY_ENDERMAN_TELEPORT = StandInSound.register("ENTITY_ENDERMAN_TELEPORT");
    Sound ENTITY_ENDER_DRAGON_GROWL = StandInSound.register("ENTITY_ENDER_DRAGON_GROWL");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = StandInSound.register("ENTITY_EXPERIENCE_ORB_PICKUP");
    Sound ENTITY_FIREWORK_ROCKET_BLAST = StandInSound.register("ENTITY_FIREWORK_ROCKET_BLAST");
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = StandInSound.register("ENTITY_FIREWORK_ROCKET_LAUNCH");
    Sound ENTITY_FIREWORK_ROCKET_TWINKLE = StandInSound.register("ENTITY_FIREWORK_ROCKET_TWINKLE");
    Sound ENTITY_GENERIC_EXPLODE = StandInSound.register("ENTITY_GENERIC_EXPLODE");
    Sound ENTITY_GHAST_SHOOT = StandInSound.register("ENTITY_GHAST_SHOOT");
    Sound ENTITY_HORSE_SADDLE = StandInSound.register("ENTITY_HORSE_SADDLE");
    Sound ENTITY_IRON_GOLEM_REPAIR = StandInSound.register("ENTITY_IRON_GOLEM_REPAIR");
    Sound ENTITY_ITEM_BREAK = StandInSound.register("ENTITY_ITEM_BREAK");
    Sound ENTITY_ITEM_PICKUP = StandInSound.register("ENTITY_ITEM_PICKUP");
    Sound ENTITY_MINECART_INSIDE = StandInSound.register("ENTITY_MINECART_INSIDE");
    Sound ENTITY_MINECART_RIDING = StandInSound.register("ENTITY_MINECART_RIDING");
    Sound ENTITY_PLAYER_ATTACK_CRIT = StandInSound.register("ENTITY_PLAYER_ATTACK_CRIT");
    Sound ENTITY_PLAYER_BURP = StandInSound.register("ENTITY_PLAYER_BURP");
    Sound ENTITY_PLAYER_HURT = StandInSound.register("ENTITY_PLAYER_HURT");
    Sound ENTITY_PLAYER_LEVELUP = StandInSound.register("ENTITY_PLAYER_LEVELUP");
    Sound ENTITY_TNT_PRIMED = StandInSound.register("ENTITY_TNT_PRIMED");
    Sound ENTITY_VILLAGER_NO = StandInSound.register("ENTITY_VILLAGER_NO");
    Sound ENTITY_VILLAGER_TRADE = StandInSound.register("ENTITY_VILLAGER_TRADE");
    Sound ENTITY_VILLAGER_YES = StandInSound.register("ENTITY_VILLAGER_YES");
    Sound ENTITY_WITHER_SPAWN = StandInSound.register("ENTITY_WITHER_SPAWN");
    Sound ENTITY_ZOMBIE_ATTACK_IRON_DOOR = StandInSound.register("ENTITY_ZOMBIE_ATTACK_IRON_DOOR");
    Sound ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR = StandInSound.register("ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR");
    Sound ENTITY_ZOMBIE_BREAK_WOODEN_DOOR = StandInSound.register("ENTITY_ZOMBIE_BREAK_WOODEN_DOOR");
    Sound ITEM_ARMOR_EQUIP_GENERIC = StandInSound.register("ITEM_ARMOR_EQUIP_GENERIC");
    Sound ITEM_BOTTLE_EMPTY = StandInSound.register("ITEM_BOTTLE_EMPTY");
    Sound ITEM_BOTTLE_FILL = StandInSound.register("ITEM_BOTTLE_FILL");
    Sound ITEM_BUCKET_EMPTY = StandInSound.register("ITEM_BUCKET_EMPTY");
    Sound ITEM_BUCKET_FILL = StandInSound.register("ITEM_BUCKET_FILL");
    Sound ITEM_FLINTANDSTEEL_USE = StandInSound.register("ITEM_FLINTANDSTEEL_USE");
    Sound ITEM_TOTEM_USE = StandInSound.register("ITEM_TOTEM_USE");
    Sound UI_BUTTON_CLICK = StandInSound.register("UI_BUTTON_CLICK");
    Sound UI_TOAST_CHALLENGE_COMPLETE = StandInSound.register("UI_TOAST_CHALLENGE_COMPLETE");
    Sound UI_TOAST_IN = StandInSound.register("UI_TOAST_IN");
    Sound UI_TOAST_OUT = StandInSound.register("UI_TOAST_OUT");

    String name();

    static Sound valueOf(String name) {
        for (Sound sound : values()) {
            if (sound.name().equals(name)) {
                return sound;
            }
        }
        throw new IllegalArgumentException("No enum constant " + Sound.class.getName() + "." + name);
    }

    static Sound[] values() {
        return StandInSound.all();
    }
}
