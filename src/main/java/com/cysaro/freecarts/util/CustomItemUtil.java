/*
 * Matches inventory items by material and custom model data, and counts, removes and labels them.
 * matches is the single test: a requirement of CMD_NONE with no string means the material alone is
 * enough; otherwise servers at 1.21.4 or later check the reflected custom model data component and
 * older ones the legacy integer. countMatching and hasEnough add up stack sizes over the player's
 * storage contents, and removeItems takes from those same slots using the same test.
 */
package com.cysaro.freecarts.util;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CustomItemUtil {
    /**
     * A requirement equal to -1 therefore cannot be told apart from having no integer requirement.
     */
    public static final int CMD_NONE = -1;

    private CustomItemUtil() {}

    public static int countMatching(Player player, Material material, int requiredCMD, String requiredCMDString) {
        int count = 0;
        // Storage contents cover the main inventory and hotbar, not the armor or off-hand slots,
        // so items held there are not counted.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (matches(item, material, requiredCMD, requiredCMDString)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    public static boolean hasEnough(Player player, Material material, int requiredCMD, String requiredCMDString, int amount) {
        return countMatching(player, material, requiredCMD, requiredCMDString) >= amount;
    }

    public static void removeItems(Player player, Material material, int requiredCMD, String requiredCMDString, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getStorageContents();
        // Slots are drained in order: removing 10 from stacks of 4 and 8 clears the first (6 left)
        // and reduces the second to 2. If fewer than amount match, every matching stack is cleared
        // and the rest of the amount is dropped without error.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (matches(item, material, requiredCMD, requiredCMDString)) {
                if (item.getAmount() <= remaining) {
                    remaining -= item.getAmount();
                    contents[i] = null;
                } else {
                    item.setAmount(item.getAmount() - remaining);
                    remaining = 0;
                }
            }
        }
        // The edited array is written back so that nulled and shrunk slots take effect in the
        // inventory.
        player.getInventory().setStorageContents(contents);
    }

    public static boolean matches(ItemStack item, Material material, int requiredCMD, String requiredCMDString) {
        if (item == null || item.getType() != material) return false;
        // An item without meta has no custom model data, so it matches only when nothing is
        // required.
        if (!item.hasItemMeta()) return (requiredCMD == CMD_NONE && (requiredCMDString == null || requiredCMDString.isEmpty()));

        ItemMeta meta = item.getItemMeta();
        boolean noCMDRequired = (requiredCMD == CMD_NONE && (requiredCMDString == null || requiredCMDString.isEmpty()));
        
        // With no requirement, any meta matches before any version-specific lookup is made.
        if (noCMDRequired) {
            return true;
        }

        // Servers at 1.21.4 or newer read the component, which can carry string ids; older servers
        // can only match the integer.
        if (VersionUtil.isVersion(1, 21, 4)) {
            return matchesNewCMD(meta, requiredCMD, requiredCMDString);
        } else {
            return matchesLegacyCMD(meta, requiredCMD);
        }
    }

    public static String formatRequirement(Material material, int cmd, String cmdString, String customUiName) {
        if (customUiName != null && !customUiName.isEmpty()) return customUiName;
        
        String baseName = formatMaterial(material);
        if (cmdString != null && !cmdString.isEmpty()) {
            // Color codes use '&': DIAMOND_SWORD with cmd 12 renders as Diamond Sword &8(CMD:
            // &712&8), and a non-empty string id is shown instead of the integer.
            return baseName + " &8(CMD: &7" + cmdString + "&8)";
        } else if (cmd != CMD_NONE) {
            return baseName + " &8(CMD: &7" + cmd + "&8)";
        }
        return baseName;
    }

    private static boolean matchesLegacyCMD(ItemMeta meta, int requiredCMD) {
        if (requiredCMD == CMD_NONE) {
            return true;
        }
        return meta.hasCustomModelData() && meta.getCustomModelData() == requiredCMD;
    }

    private static boolean matchesNewCMD(ItemMeta meta, int requiredCMD, String requiredCMDString) {
        try {
            // Reflection keeps this class usable on servers whose API lacks the component. Any
            // reflection failure falls back to the integer check; a string requirement alone then
            // cannot match.
            Method getComponentMethod = meta.getClass().getMethod("getCustomModelDataComponent");
            Object component = getComponentMethod.invoke(meta);

            if (component == null) {
                return (requiredCMD == CMD_NONE && (requiredCMDString == null || requiredCMDString.isEmpty()));
            }

            // A string requirement takes priority; when it is set, the integer requirement is not
            // checked at all.
            if (requiredCMDString != null && !requiredCMDString.isEmpty()) {
                Method getStringsMethod = component.getClass().getMethod("getStrings");
                @SuppressWarnings("unchecked")
                List<String> strings = (List<String>) getStringsMethod.invoke(component);
                return strings != null && strings.contains(requiredCMDString);
            }

            if (requiredCMD == CMD_NONE) {
                return true;
            }

            Method getFloatsMethod = component.getClass().getMethod("getFloats");
            @SuppressWarnings("unchecked")
            List<Float> floats = (List<Float>) getFloatsMethod.invoke(component);

            if (floats == null || floats.isEmpty()) {
                return false;
            }

            // Only the first float is compared, truncated by intValue, so a stored 12.7 matches a
            // requirement of 12.
            return floats.get(0).intValue() == requiredCMD;

        } catch (Exception e) {
            return requiredCMD != CMD_NONE && matchesLegacyCMD(meta, requiredCMD);
        }
    }

    private static String formatMaterial(Material material) {
        // DIAMOND_SWORD becomes diamond sword, then each word is capitalised and the trailing
        // space trimmed, giving Diamond Sword.
        String name = material.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        return formatted.toString().trim();
    }
}
