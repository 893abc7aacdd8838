package com.cysaro.freecarts.util;

import java.util.UUID;

import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Utility class to safely check if a player is a Bedrock player via Floodgate/Geyser.
 * Dynamically detects the presence of the Floodgate and Geyser APIs to avoid ClassNotFound errors 
 * when they are not installed.
 */
public class GeyserUtil {

    private static boolean floodgatePresent;
    private static boolean geyserPresent;

    static {
        try {
            Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgatePresent = true;
        } catch (ClassNotFoundException e) {
            floodgatePresent = false;
        }

        try {
            Class.forName("org.geysermc.geyser.api.GeyserApi");
            geyserPresent = true;
        } catch (ClassNotFoundException e) {
            geyserPresent = false;
        }
    }

    public static boolean isBedrockPlayer(UUID uuid) {
        if (geyserPresent) {
            // Throwable is caught so that linkage errors or an uninitialised API count as "not
            // identified" instead of failing.
            try {
                if (GeyserHandler.isBedrockPlayer(uuid)) {
                    return true;
                }
            } catch (Throwable t) {
                // Ignore
            }
        }
        if (floodgatePresent) {
            try {
                if (FloodgateHandler.isFloodgatePlayer(uuid)) {
                    return true;
                }
            } catch (Throwable t) {
                // Ignore
            }
        }
        
        // Final fallback: UUID pattern check if neither API identified the player
        return uuid.getMostSignificantBits() == 0;
    }

    /**
     * Holder classes keep the Geyser and Floodgate references out of GeyserUtil's own methods, so
     * those classes are only resolved when a positive probe lets these run.
     */
    private static class GeyserHandler {
        static boolean isBedrockPlayer(UUID uuid) {
            return GeyserApi.api().isBedrockPlayer(uuid);
        }
    }

    private static class FloodgateHandler {
        static boolean isFloodgatePlayer(UUID uuid) {
            return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
        }
    }
}
