package com.cysaro.freecarts.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class VersionUtil {

    /**
     * Field order matters: VERSION, then the static block, must run before the constants below,
     * because their initializers call isVersion() and would otherwise see MAJOR_VERSION and
     * MINOR_VERSION still at 0.
     */
    private static final String VERSION = parseMinecraftVersion();
    private static final int MAJOR_VERSION;
    private static final int MINOR_VERSION;
    
    static {
        // For example, "1.20.4" gives major 1 and minor 20. The defaults 1 and 17 match the
        // "1.17.0" fallback version.
        String[] parts = VERSION.split("\\.");
        MAJOR_VERSION = parseIntSafe(parts, 0, 1);
        MINOR_VERSION = parseIntSafe(parts, 1, 17);
    }

    // Compatibility constants for different MC versions
    public static final PersistentDataType<Byte, Boolean> BOOLEAN = initBooleanType();
    public static final Particle HAPPY_VILLAGER = initHappyVillagerParticle();
    public static final Particle BLOCK_PARTICLE = initBlockParticle();
    public static final EntityType CHEST_MINECART = initChestMinecart();

    /**
     * Get the Minecraft version string parsed from the server version.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Check if current version is at least major.minor
     * @param major The major version (e.g., 1)
     * @param minor The minor version (e.g., 16)
     * @return true if current version is equal or higher
     */
    public static boolean isVersion(int major, int minor) {
        // This compares major and then minor only, so any patch level passes.
        if (MAJOR_VERSION > major) return true;
        if (MAJOR_VERSION < major) return false;
        return MINOR_VERSION >= minor;
    }

    /**
     * Check if current version is at least major.minor.patch
     * @param major The major version
     * @param minor The minor version
     * @param patch The patch version
     * @return true if current version is equal or higher
     */
    public static boolean isVersion(int major, int minor, int patch) {
        String[] parts = VERSION.split("\\.");
        int patchVersion = 0;
        if (parts.length > 2) {
            // A missing patch part counts as 0. So "1.21" passes isVersion(1, 21, 0) but fails
            // isVersion(1, 21, 2).
            String patchStr = parts[2].replaceAll("[^0-9].*", "");
            if (!patchStr.isEmpty()) {
                try {
                    patchVersion = Integer.parseInt(patchStr);
                } catch (NumberFormatException ignored) {
                    patchVersion = 0;
                }
            }
        }
        
        if (MAJOR_VERSION > major) return true;
        if (MAJOR_VERSION < major) return false;
        if (MINOR_VERSION > minor) return true;
        if (MINOR_VERSION < minor) return false;
        return patchVersion >= patch;
    }

    private static int parseIntSafe(String[] parts, int index, int defaultValue) {
        if (index >= parts.length) return defaultValue;
        // Everything from the first non-digit is dropped, so "4-R0" becomes "4" and "pre1" becomes
        // "", which falls back to the default. Digit runs too large for an int also fall back.
        String value = parts[index].replaceAll("[^0-9].*", "");
        if (value.isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String parseMinecraftVersion() {
        String bukkitVersion = Bukkit.getVersion();
        // Extract from format like "git-Paper-123 (MC: 1.17.1)"
        Pattern pattern = Pattern.compile("\\(MC:\\s*([\\d.]+)\\)");
        Matcher matcher = pattern.matcher(bukkitVersion);
        // Takes the digits and dots inside "(MC: ...)", e.g. "1.17.1".
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        // Try Bukkit.getBukkitVersion() as fallback
        String bukkitApiVersion = Bukkit.getBukkitVersion();
        // For example, "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4". A result that is not dotted digits
        // falls through to the fixed default.
        String version = bukkitApiVersion.split("-")[0];
        if (version.matches("\\d+(\\.\\d+)*")) {
            return version;
        }
        
        return "1.17.0"; // Fallback default
    }

    private static PersistentDataType<Byte, Boolean> initBooleanType() {
        // The field is looked up by reflection, so this class still loads against APIs that lack
        // it. Below 1.17, or on any lookup failure, the byte-backed type below is used.
        if (isVersion(1, 17)) {
            try {
                // Try to get BOOLEAN from PersistentDataType
                return (PersistentDataType<Byte, Boolean>) PersistentDataType.class.getField("BOOLEAN").get(null);
            } catch (Exception e) {
                // Fall through to custom implementation
            }
        }
        
        // Custom implementation when the built-in type is unavailable
        return new PersistentDataType<Byte, Boolean>() {
            @Override
            public Class<Byte> getPrimitiveType() {
                return Byte.class;
            }

            @Override
            public Class<Boolean> getComplexType() {
                return Boolean.class;
            }

            @Override
            public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext context) {
                return (byte) (complex ? 1 : 0);
            }

            @Override
            public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext context) {
                // Any nonzero byte reads as true, and only true is written as 1.
                return primitive != 0;
            }
        };
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown name, so the newer name is tried
     * first, then the older one.
     */
    private static Particle initHappyVillagerParticle() {
        try {
            return Particle.valueOf("HAPPY_VILLAGER");
        } catch (IllegalArgumentException e) {
            try {
                // Fallback to older particle name
                return Particle.valueOf("VILLAGER_HAPPY");
            } catch (IllegalArgumentException e2) {
                // Final fallback
                return Particle.HEART;
            }
        }
    }

    private static Particle initBlockParticle() {
        try {
            return Particle.valueOf("BLOCK");
        } catch (IllegalArgumentException e) {
            try {
                // Fallback to older particle name
                return Particle.valueOf("BLOCK_CRACK");
            } catch (IllegalArgumentException e2) {
                // Final fallback
                return Particle.PORTAL;
            }
        }
    }

    private static EntityType initChestMinecart() {
        try {
            return EntityType.valueOf("CHEST_MINECART");
        } catch (IllegalArgumentException e) {
            try {
                // Fallback to older entity type name
                return EntityType.valueOf("MINECART_CHEST");
            } catch (IllegalArgumentException e2) {
                // Unlike the particles, this has no substitute. Throwing here fails static
                // initialization of the whole class.
                throw new RuntimeException("Could not find chest minecart entity type!");
            }
        }
    }

    /**
     * Safely spawn a block particle with compatibility for different MC versions
     */
    public static void spawnBlockParticle(World world, Location location, Material material, 
                                         int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Any failure, including in createBlockData(), falls back to PORTAL, which is spawned
        // without block data.
        try {
            if (isVersion(1, 20)) {
                // MC 1.20+ BlockData approach
                world.spawnParticle(BLOCK_PARTICLE, location, count, offsetX, offsetY, offsetZ, extra, 
                                  material.createBlockData());
            } else {
                // Pre-1.20 BlockData approach
                world.spawnParticle(BLOCK_PARTICLE, location, count, offsetX, offsetY, offsetZ, extra,
                                  material.createBlockData());
            }
        } catch (Exception e) {
            // Final fallback
            world.spawnParticle(Particle.PORTAL, location, count, offsetX, offsetY, offsetZ, extra);
        }
    }

    /**
     * Check if PlayerProfile API is available (1.18+)
     */
    public static boolean hasPlayerProfileAPI() {
        return isVersion(1, 18);
    }

    /**
     * Get the NMS version from the server implementation package name
     */
    public static String getNMSVersion() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // Returns the last package segment, e.g. "v1_17_R1" from
        // "org.bukkit.craftbukkit.v1_17_R1".
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Check if running on 1.21.2 or higher
     */
    public static boolean is1_21_2OrHigher() {
        return isVersion(1, 21, 2);
    }

    /**
     * Log version-specific compatibility information
     */
    public static void logVersionInfo(Plugin plugin) {
        plugin.getLogger().info("Server version: " + VERSION);
        plugin.getLogger().info("NMS Version: " + getNMSVersion());
        plugin.getLogger().info("PlayerProfile API: " + (hasPlayerProfileAPI() ? "Available" : "Not Available"));
    }
}
