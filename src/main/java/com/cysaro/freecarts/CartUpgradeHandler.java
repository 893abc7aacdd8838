/*
 * Runs a chest-style upgrade menu for minecarts and turns each cart's engine, brake, nitro and
 * storage levels into speed and braking multipliers, a timed nitro boost and an extra storage
 * inventory. Level prices come from the plugin config into a map keyed like "engine_3", which both
 * the menu builder and the click handler read alongside the canUpgrade* unlock rules. Per-cart
 * levels sit in an in-memory cache that is filled lazily from, and written back to, a string in
 * the minecart entity's persistent data container. openUpgradeMenus ties each player to the cart
 * whose menu or storage they have open, so it must be set before the inventory opens for the click
 * and close listeners to act. Storage contents are kept per server name when multi-server mode is
 * on, otherwise under "default".
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.CustomItemUtil;
import com.cysaro.freecarts.util.GeyserUtil;
import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class CartUpgradeHandler implements Listener {

    private final FreeCarts plugin;
    private final Economy economy;
    /**
     * Player UUID to cart UUID for whoever has this cart's upgrade menu or storage open; the click
     * listener ignores menu clicks from players without an entry, and the close listener uses the
     * removed value to know which cart's storage to save.
     */
    private final Map<UUID, UUID> openUpgradeMenus;
    /**
     * Cache of upgrade levels by cart UUID, filled by getOrCreateUpgrades and saveUpgrades; the
     * multipliers and nitro logic read only this cache, never the entity directly.
     */
    private final Map<UUID, CartUpgrades> cartUpgrades;
    /**
     * Keyed by player UUID, not cart, so a player's nitro cooldown follows them from cart to cart;
     * the value is the epoch-millisecond time the cooldown ends.
     */
    private final Map<UUID, Long> nitroCooldowns;
    /**
     * Only the value true is ever stored, so presence of a key means the boost is running; the
     * scheduled task in activateNitro removes it when the boost expires.
     */
    private final Map<UUID, Boolean> nitroActive; // Track which carts have active nitro
    /**
     * Keys have the form type_level, for example "brake_3"; a level with no entry cannot be bought
     * and handleUpgrade reports it as not configured.
     */
    private final Map<String, UpgradeRequirement> upgradeRequirements;
    /**
     * Epoch-millisecond end of each cart's current boost, used only to report remaining seconds in
     * getNitroStatus.
     */
    private final Map<UUID, Long> nitroActiveEnd; // Track when nitro ends

    // Track multi-server mode
    private boolean multiServerEnabled;
    /**
     * Storage key used by saveCartStorage and loadCartStorage while multi-server mode is on; with
     * the mode off both use "default" and this value is ignored.
     */
    private String currentServerName;

    public CartUpgradeHandler(FreeCarts plugin, Economy economy) {
        this.plugin = plugin;
        this.economy = economy;
        this.openUpgradeMenus = new HashMap<>();
        this.cartUpgrades = new HashMap<>();
        this.nitroCooldowns = new HashMap<>();
        this.nitroActive = new HashMap<>();
        this.upgradeRequirements = new HashMap<>();
        this.nitroActiveEnd = new HashMap<>();

        this.multiServerEnabled = plugin.getConfig().getBoolean("freecarts.multi-server.enabled", false);
        this.currentServerName = plugin.getConfig().getString("freecarts.multi-server.server-name", "default");

        // Requirements must be loaded here because the menu and upgrade handling look them up on
        // every call.
        loadUpgradeRequirements();
    }

    /**
     * Reload configuration settings
     */
    public void reloadConfig() {
        // Requirements are rebuilt from scratch, so levels removed from the config stop being
        // purchasable after a reload.
        loadUpgradeRequirements();
        this.multiServerEnabled = plugin.getConfig().getBoolean("freecarts.multi-server.enabled", false);
        this.currentServerName = plugin.getConfig().getString("freecarts.multi-server.server-name", "default");
    }

    /**
     * Reads each upgrade level's material, amount, cost and item-matching options from config
     * paths like freecarts.upgrades.engine.level-3 into upgradeRequirements.
     */
    private void loadUpgradeRequirements() {
        // Clearing first keeps stale levels from surviving a reload in which their config section
        // was deleted.
        upgradeRequirements.clear();
        List<String> upgradeTypes = Arrays.asList("engine", "brake", "nitro", "storage");

        for (String upgradeType : upgradeTypes) {
            int maxLevel = 4;
            // Engine and brake start at level 1 in CartUpgrades, so their first purchasable level
            // is 2; nitro and storage start at 0, so level 1 is read for them. Engine therefore
            // reads level-2 to level-4, three paths, and nitro reads level-1 to level-4, four
            // paths.
            int startLevel = upgradeType.equals("nitro") || upgradeType.equals("storage") ? 1 : 2;

            for (int level = startLevel; level <= maxLevel; level++) {
                String path = "freecarts.upgrades." + upgradeType + ".level-" + level;

                // Levels absent from the config get no map entry at all rather than a free
                // default.
                if (plugin.getConfig().contains(path)) {
                    String materialName = plugin.getConfig().getString(path + ".material", "");
                    int amount = plugin.getConfig().getInt(path + ".amount", 0);
                    double cost = plugin.getConfig().getDouble(path + ".cost", 0);

                    Material material = null;
                    // A blank name, "none" or an unparseable name all leave material null, which
                    // makes the level cost-only with no item check.
                    if (materialName != null && !materialName.isEmpty() && !materialName.equalsIgnoreCase("none")) {
                        try {
                            // Upper-casing lets config values such as "iron_ingot" match the enum
                            // constant IRON_INGOT.
                            material = Material.valueOf(materialName.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Invalid material for " + upgradeType + " level " + level + ": " + materialName);
                        }
                    }
                    int cmdInt = plugin.getConfig().getInt(path + ".custom-model-data", CustomItemUtil.CMD_NONE);
                    String cmdString = plugin.getConfig().getString(path + ".custom-model-data-string", null);
                    String customName = plugin.getConfig().getString(path + ".custom-name", null);
                    // Custom model data 0 counts as unset, like the CMD_NONE default.
                    if (cmdInt == 0) cmdInt = CustomItemUtil.CMD_NONE;
                    upgradeRequirements.put(upgradeType + "_" + level,
                            new UpgradeRequirement(material, amount, cost, cmdInt, cmdString, customName));
                }
            }
        }
    }

    /**
     * Builds and opens the 54-slot upgrade menu for one cart; the slot positions used here must
     * match the switch in onInventoryClick.
     */
    public void openUpgradeMenu(Player player, UUID cartId) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);
        // The click and close listeners recognise this menu only by comparing the view title to
        // this same message, so the title must not be altered.
        Inventory menu = Bukkit.createInventory(null, 54, plugin.getMessage("gui-upgrade"));

        // Players reported by GeyserUtil.isBedrockPlayer get no background; everyone else first
        // gets every slot filled with blank-named glass, which the later setItem calls overwrite.
        if (!GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            // Background
            ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta glassMeta = glass.getItemMeta();
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);
            for (int i = 0; i < 54; i++) menu.setItem(i, glass);
        }

        // Upgrade items
        menu.setItem(10, createUpgradeItem("engine", upgrades.engineLevel, upgrades));
        menu.setItem(12, createUpgradeItem("brake", upgrades.brakeLevel, upgrades));
        menu.setItem(14, createUpgradeItem("nitro", upgrades.nitroLevel, upgrades));
        menu.setItem(16, createUpgradeItem("storage", upgrades.storageLevel, upgrades));

        // Storage access
        if (upgrades.storageLevel > 0) {
            ItemStack storageAccess = new ItemStack(Material.CHEST);
            int slots = getStorageSlots(upgrades.storageLevel);
            ItemMeta storageMeta = storageAccess.getItemMeta();
            storageMeta.setDisplayName(plugin.getMessage("gui-storage"));
            // The slot count comes from getStorageSlots, for example storage level 2 shows 18
            // slots.
            storageMeta.setLore(Arrays.asList(plugin.getMessage("gui-storage-lore1"), plugin.getMessage("main-gui-storage-lore3", "slots", String.valueOf(slots))));
            storageAccess.setItemMeta(storageMeta);
            menu.setItem(31, storageAccess);
        }

        // Back button
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(plugin.getMessage("main-gui-back"));
        backMeta.setLore(Arrays.asList(plugin.translateColors("")));
        backItem.setItemMeta(backMeta);
        menu.setItem(48, backItem);

        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(plugin.getMessage("main-gui-close-button"));
        close.setItemMeta(closeMeta);
        menu.setItem(49, close);

        // Recording the cart before opening the inventory is what lets onInventoryClick find which
        // cart the clicked menu belongs to.
        openUpgradeMenus.put(player.getUniqueId(), cartId);
        player.openInventory(menu);
    }

    /**
     * Builds one upgrade button: the icon material reflects the current level, and the lore shows
     * level, lock state, next-level price when the unlock rule passes, or unlock hints when it
     * fails, then the next level's benefits. For example, engine at level 2 with brakes at 2 shows
     * IRON_BLOCK, passes canUpgradeEngine and lists the "engine_3" requirement.
     */
    private ItemStack createUpgradeItem(String type, int currentLevel, CartUpgrades upgrades) {
        Material material;
        String name;
        boolean canUpgrade = false;
        int nextLevel = currentLevel + 1;

        switch (type) {
            case "engine":
                material = currentLevel >= 4 ? Material.NETHERITE_BLOCK :
                        currentLevel >= 3 ? Material.DIAMOND_BLOCK :
                                currentLevel >= 2 ? Material.IRON_BLOCK : Material.FURNACE;
                name = "&6&lEngine";
                canUpgrade = canUpgradeEngine(upgrades);
                break;
            case "brake":
                material = currentLevel >= 4 ? Material.DIAMOND :
                        currentLevel >= 3 ? Material.GOLD_INGOT :
                                currentLevel >= 2 ? Material.IRON_INGOT : Material.LEVER;
                name = "&c&lBrakes";
                canUpgrade = canUpgradeBrake(upgrades);
                break;
            case "nitro":
                material = currentLevel >= 4 ? Material.NETHERITE_BLOCK :
                        currentLevel >= 3 ? Material.DIAMOND_BLOCK :
                                currentLevel >= 2 ? Material.GLOWSTONE :
                                        currentLevel >= 1 ? Material.REDSTONE_BLOCK : Material.GUNPOWDER;
                name = "&b&lNitro";
                canUpgrade = canUpgradeNitro(upgrades);
                break;
            case "storage":
                material = currentLevel >= 4 ? Material.SHULKER_BOX :
                        currentLevel >= 3 ? Material.ENDER_CHEST :
                                currentLevel >= 2 ? Material.BARREL :
                                        Material.CHEST;
                name = "&e&lStorage";
                canUpgrade = canUpgradeStorage(upgrades);
                break;
            default:
                // Returns null for an unknown type; the menu only ever asks for the four known
                // names.
                return null;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.translateColors(name));
        List<String> lore = new ArrayList<>();

        lore.add((plugin.getMessage("gui-upgrade-level", "currentLevel", String.valueOf(currentLevel))));
        lore.add("");

        // Special handling for locked nitro and storage
        if (currentLevel == 0) {
            lore.add(plugin.getMessage("gui-upgrade-locked"));
            lore.add(plugin.getMessage("gui-upgrade-lore1"));

            // Show unlock requirements
            lore.addAll(getUnlockRequirements(type, upgrades));

            if ((type.equals("nitro") || type.equals("storage")) && canUpgrade) {
                UpgradeRequirement req = upgradeRequirements.get(type + "_" + nextLevel);
                if (req != null) {
                    if (req.material != null) {
                        // An amount of 0 still shows "1x" because handleUpgrade checks that one
                        // item is held but removes nothing, which the "(Not consumed)" suffix
                        // tells the player.
                        int displayAmount = req.amount > 0 ? req.amount : 1;
                        String suffix = req.amount == 0 ? " &8(Not consumed)" : "";
                        lore.add(plugin.translateColors("&7- " + displayAmount + "x " + CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName) + suffix));
                    }
                    if (req.cost > 0) {
                        lore.add(plugin.translateColors("&7- $" + req.cost));
                    }
                }
                lore.add("");
                lore.add(plugin.getMessage("gui-upgrade-lore2"));
            }
        } else if (currentLevel >= 4) {
            lore.add(plugin.getMessage("gui-upgrade-lore3"));
        } else {
            lore.add((plugin.getMessage("gui-upgrade-lore4", "nextLevel", String.valueOf(nextLevel))));

            // When the unlock rule passes the player sees the price; otherwise they see which
            // other part must be raised first.
            if (canUpgrade) {
                lore.add(plugin.getMessage("gui-upgrade-lore5"));
                lore.add("");
                lore.add(plugin.getMessage("gui-upgrade-lore6"));
                UpgradeRequirement req = upgradeRequirements.get(type + "_" + nextLevel);
                if (req != null) {
                    if (req.material != null) {
                        int displayAmount = req.amount > 0 ? req.amount : 1;
                        String suffix = req.amount == 0 ? " &8(Not consumed)" : "";
                        lore.add(plugin.translateColors("&7- " + displayAmount + "x " + CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName) + suffix));
                    }
                    if (req.cost > 0) {
                        lore.add(plugin.translateColors("&7- $" + req.cost));
                    }
                }
                lore.add("");
                lore.add(plugin.getMessage("gui-upgrade-lore2"));
            } else {
                lore.add(plugin.getMessage("gui-upgrade-lore7"));
                lore.add("");
                lore.add(plugin.getMessage("gui-upgrade-lore8"));

                lore.addAll(getUnlockRequirements(type, upgrades));
            }
        }

        // Every non-maxed button lists what the next level grants, whether or not it can be bought
        // yet.
        if (currentLevel < 4) {
            lore.add("");
            lore.add(plugin.getMessage("gui-upgrade-lore9"));

            lore.addAll(getUpgradeBenefits(type, nextLevel));
        }

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Picks one hint message per upgrade from its current level and the same other-part condition
     * its canUpgrade* method checks, choosing the first key of each pair when the condition is met
     * and the second when not. Keys are shared by condition: lore18/lore19 mean engine at least 3
     * for brake 2 to 3, nitro 0 to 1 and storage 1 to 2; lore14/lore15 mean brake at least 3;
     * lore24/lore25 mean engine at least 4.
     */
    private List<String> getUnlockRequirements(String type, CartUpgrades upgrades) {
        List<String> reqs = new ArrayList<>();

        switch (type) {
            case "engine":
                // Engine at level 0 or 1 gets a fixed hint with no condition, and level 4 adds
                // nothing because there is no next level.
                if (upgrades.engineLevel == 0) {
                    reqs.add(plugin.getMessage("gui-upgrade-lore10"));
                } else if (upgrades.engineLevel == 1) {
                    reqs.add(plugin.getMessage("gui-upgrade-lore11"));
                } else if (upgrades.engineLevel == 2) {
                    if (upgrades.brakeLevel >= 2) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore12"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore13"));
                    }
                } else if (upgrades.engineLevel == 3) {
                    if (upgrades.brakeLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore14"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore15"));
                    }
                }
                break;

            case "brake":
                if (upgrades.brakeLevel == 0) {
                    reqs.add(plugin.getMessage("gui-upgrade-lore10"));
                } else if (upgrades.brakeLevel == 1) {
                    if (upgrades.engineLevel >= 2) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore16"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore17"));
                    }
                } else if (upgrades.brakeLevel == 2) {
                    if (upgrades.engineLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore18"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore19"));
                    }
                } else if (upgrades.brakeLevel == 3) {
                    if (upgrades.nitroLevel >= 2) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore20"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore21"));
                    }
                }
                break;

            case "nitro":
                if (upgrades.nitroLevel < 1) {
                    if (upgrades.engineLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore18"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore19"));
                    }
                } else if (upgrades.nitroLevel == 1) {
                    if (upgrades.brakeLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore14"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore15"));
                    }
                } else if (upgrades.nitroLevel == 2) {
                    if (upgrades.brakeLevel >= 4) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore22"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore23"));
                    }
                } else if (upgrades.nitroLevel == 3) {
                    if (upgrades.engineLevel >= 4) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore24"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore25"));
                    }
                }
                break;

            case "storage":
                if (upgrades.storageLevel < 1) {
                    if (upgrades.engineLevel >= 2) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore16"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore17"));
                    }
                } else if (upgrades.storageLevel == 1) {
                    if (upgrades.engineLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore18"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore19"));
                    }
                } else if (upgrades.storageLevel == 2) {
                    if (upgrades.brakeLevel >= 3) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore14"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore15"));
                    }
                } else if (upgrades.storageLevel == 3) {
                    if (upgrades.engineLevel >= 4) {
                        reqs.add(plugin.getMessage("gui-upgrade-lore24"));
                    } else {
                        reqs.add(plugin.getMessage("gui-upgrade-lore25"));
                    }
                }
                break;
        }

        return reqs;
    }

    /**
     * Returns fixed benefit messages for the target level; storage instead uses one message filled
     * with the slot count, so storage level 3 reports 27 slots through the placeholder named
     * storageLevel.
     */
    private List<String> getUpgradeBenefits(String type, int level) {
        List<String> benefits = new ArrayList<>();

        switch (type) {
            case "engine":
                if (level == 2) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore26"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore27"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore28"));
                } else if (level == 3) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore29"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore30"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore31"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore32"));
                } else if (level == 4) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore33"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore34"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore35"));
                }
                break;

            case "brake":
                if (level == 2) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore36"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore37"));
                } else if (level == 3) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore38"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore39"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore40"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore41"));
                } else if (level == 4) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore42"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore43"));
                }
                break;

            case "nitro":
                if (level == 1) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore44"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore45"));
                } else if (level == 2) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore46"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore47"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore48"));
                } else if (level == 3) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore49"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore50"));
                } else if (level == 4) {
                    benefits.add(plugin.getMessage("gui-upgrade-lore51"));
                    benefits.add(plugin.getMessage("gui-upgrade-lore52"));
                }
                break;

            case "storage":
                int storageSlots = getStorageSlots(level);
                benefits.add((plugin.getMessage("gui-upgrade-lore53", "storageLevel", String.valueOf(storageSlots))));
                break;
        }

        return benefits;
    }

    /**
     * Engine goes 1 to 2 with no other condition, since engineLevel is always 1 when nextLevel is
     * 2; 2 to 3 needs brakes at least 2 and 3 to 4 needs brakes at least 3. A level of 0 yields
     * nextLevel 1, which falls to the default and returns false.
     */
    private boolean canUpgradeEngine(CartUpgrades upgrades) {
        int nextLevel = upgrades.engineLevel + 1;

        if (nextLevel > 4) return false;

        switch (nextLevel) {
            case 2:
                return upgrades.engineLevel == 1;
            case 3:
                return upgrades.brakeLevel >= 2;
            case 4:
                return upgrades.brakeLevel >= 3;
            default:
                return false;
        }
    }

    /**
     * Brakes need engine at least 2 for level 2 and at least 3 for level 3, and nitro at least 2
     * for level 4. One complete order the rules allow: engine 2, brake 2, engine 3, brake 3, nitro
     * 1, nitro 2, brake 4, engine 4, nitro 3, nitro 4.
     */
    private boolean canUpgradeBrake(CartUpgrades upgrades) {
        int nextLevel = upgrades.brakeLevel + 1;

        if (nextLevel > 4) return false;

        switch (nextLevel) {
            case 2:
                return upgrades.engineLevel >= 2;
            case 3:
                return upgrades.engineLevel >= 3;
            case 4:
                return upgrades.nitroLevel >= 2;
            default:
                return false;
        }
    }

    /**
     * Nitro unlocks at engine 3, then needs brakes at 3 for level 2, brakes at 4 for level 3 and
     * engine at 4 for level 4.
     */
    private boolean canUpgradeNitro(CartUpgrades upgrades) {
        int nextLevel = upgrades.nitroLevel + 1;

        if (nextLevel > 4) return false;

        switch (nextLevel) {
            case 1:
                return upgrades.engineLevel >= 3;
            case 2:
                return upgrades.brakeLevel >= 3;
            case 3:
                return upgrades.brakeLevel >= 4;
            case 4:
                return upgrades.engineLevel >= 4;
            default:
                return false;
        }
    }

    /**
     * Storage needs engine at 2, engine at 3, brakes at 3 and engine at 4 for levels 1 to 4
     * respectively, so it never depends on nitro.
     */
    private boolean canUpgradeStorage(CartUpgrades upgrades) {
        int nextLevel = upgrades.storageLevel + 1;

        if (nextLevel > 4) return false;

        switch (nextLevel) {
            case 1:
                return upgrades.engineLevel >= 2;
            case 2:
                return upgrades.engineLevel >= 3;
            case 3:
                return upgrades.brakeLevel >= 3;
            case 4:
                return upgrades.engineLevel >= 4;
            default:
                return false;
        }
    }

    /**
     * Routes clicks by view title: in the upgrade menu every click is cancelled so no icon can be
     * taken, then the raw slot picks the action; in a cart storage the click is allowed and the
     * contents are saved one tick later.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        if (title.equals(plugin.getMessage("gui-upgrade"))) {
            event.setCancelled(true);
            UUID cartId = openUpgradeMenus.get(player.getUniqueId());
            // A matching title with no recorded cart means this handler did not open the menu for
            // this player, so nothing happens beyond the cancellation.
            if (cartId == null) return;

            int slot = event.getRawSlot();
            // Raw slots 0 to 53 are the menu itself; clicks in the player's own inventory have
            // higher raw slots and are ignored here after being cancelled.
            if (slot < 0 || slot >= 54) return;

            CartUpgrades upgrades = getOrCreateUpgrades(cartId);

            switch (slot) {
                case 10:
                    handleUpgrade(player, cartId, "engine", upgrades);
                    break;
                case 12:
                    handleUpgrade(player, cartId, "brake", upgrades);
                    break;
                case 14:
                    handleUpgrade(player, cartId, "nitro", upgrades);
                    break;
                case 16:
                    handleUpgrade(player, cartId, "storage", upgrades);
                    break;
                case 31:
                    if (upgrades.storageLevel > 0) {
                        player.closeInventory();
                        openCartStorage(player, cartId, upgrades);
                    }
                    break;
                case 48:
                    // The main cart menu is opened one tick later, the usual Bukkit pattern for
                    // opening another inventory from inside a click handler.
                    player.closeInventory();
                    if (plugin.getCartGUIHandler() != null) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            plugin.getCartGUIHandler().openGUI(player, cartId);
                        }, 1L);
                    }
                    break;
                case 49:
                    player.closeInventory();
                    break;
            }
        } else if (title.startsWith(plugin.getMessage("main-gui-storage"))) {
            UUID cartId = openUpgradeMenus.get(player.getUniqueId());
            if (cartId == null) {
                // Cancelling here keeps items from being moved into a storage view that no cart
                // entry would ever save.
                event.setCancelled(true);
                return;
            }

            // Save storage contents after a delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                saveCartStorage(cartId, event.getInventory());
            }, 1L);
        }
    }

    /**
     * Checks in a fixed order: already at max, unlock rule, config entry, held items, then
     * balance, and only after every check passes are items removed and money withdrawn, so a
     * failed balance check takes nothing. Afterwards the new level is saved, the player is told,
     * and the menu reopens to show it.
     */
    private void handleUpgrade(Player player, UUID cartId, String type, CartUpgrades upgrades) {
        int currentLevel;
        boolean canUpgrade = false;

        switch (type) {
            case "engine":
                currentLevel = upgrades.engineLevel;
                canUpgrade = canUpgradeEngine(upgrades);
                break;
            case "brake":
                currentLevel = upgrades.brakeLevel;
                canUpgrade = canUpgradeBrake(upgrades);
                break;
            case "nitro":
                currentLevel = upgrades.nitroLevel;
                canUpgrade = canUpgradeNitro(upgrades);
                break;
            case "storage":
                currentLevel = upgrades.storageLevel;
                canUpgrade = canUpgradeStorage(upgrades);
                break;
            default:
                // An unknown type ends with level 0 and canUpgrade false, so it is rejected with
                // the unmet-requirements message.
                currentLevel = 0;
                break;
        }

        if (currentLevel >= 4) {
            player.sendMessage(plugin.getMessage("upgrade-already-at-max"));
            return;
        }

        if (!canUpgrade) {
            player.sendMessage(plugin.getMessage("upgrade-dont-meet-req"));
            return;
        }

        int nextLevel = currentLevel + 1;
        UpgradeRequirement req = upgradeRequirements.get(type + "_" + nextLevel);
        if (req == null) {
            player.sendMessage(plugin.getMessage("upgrade-req-not-config"));
            return;
        }

        if (req.material != null) {
            // An amount of 0 still requires one matching item to be held, for example an amount of
            // 0 checks for 1 item and removes none.
            int checkAmount = req.amount > 0 ? req.amount : 1;
            if (!CustomItemUtil.hasEnough(player, req.material, req.cmdInt, req.cmdString, checkAmount)) {
                player.sendMessage(plugin.getMessage("upgrade-req-material", "amount", String.valueOf(checkAmount), "material", CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName)));
                return;
            }
        }

        // With no economy provider the cost is skipped entirely, both in this check and in the
        // withdrawal below.
        if (req.cost > 0 && economy != null) {
            if (!economy.has(player, req.cost)) {
                player.sendMessage(plugin.getMessage("upgrade-req-cost", "cost", String.valueOf(req.cost)));
                return;
            }
        }

        // Items are taken only for a positive amount, matching the "(Not consumed)" wording shown
        // in the menu lore.
        if (req.material != null && req.amount > 0) {
            CustomItemUtil.removeItems(player, req.material, req.cmdInt, req.cmdString, req.amount);
        }
        if (req.cost > 0 && economy != null) {
            economy.withdrawPlayer(player, req.cost);
        }

        switch (type) {
            case "engine":
                upgrades.engineLevel = nextLevel;
                break;
            case "brake":
                upgrades.brakeLevel = nextLevel;
                break;
            case "nitro":
                upgrades.nitroLevel = nextLevel;
                break;
            case "storage":
                upgrades.storageLevel = nextLevel;
                break;
        }

        // saveUpgrades updates both the cache and the minecart's persistent data, so the new level
        // survives the cache being cleared.
        saveUpgrades(cartId, upgrades);
        player.sendMessage(plugin.getMessage("upgrade-part-success", "type", type, "nextlevel", String.valueOf(nextLevel)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        // Closing fires onInventoryClose, which drops the menu entry; openUpgradeMenu puts it back
        // one tick later when it rebuilds the menu with the new level.
        player.closeInventory();
        Bukkit.getScheduler().runTaskLater(plugin, () -> openUpgradeMenu(player, cartId), 1L);
    }

    /**
     * Opens a cart's storage, reusing the open top inventory of any other player already viewing
     * the same cart's storage so that both players share one inventory; otherwise it creates a new
     * one and fills it from the saved contents.
     */
    private void openCartStorage(Player player, UUID cartId, CartUpgrades upgrades) {
        int slots = getStorageSlots(upgrades.storageLevel);
        Inventory storage = null;
        // A storage another player has open is shared, so both see and move the same items.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (cartId.equals(openUpgradeMenus.get(viewer.getUniqueId()))
                    && viewer.getOpenInventory().getTitle().startsWith(plugin.getMessage("main-gui-storage"))) {
                storage = viewer.getOpenInventory().getTopInventory();
            }
        }
        if (storage == null) {
            // The size is 9, 18, 27 or 36 for levels 1 to 4, each a multiple of 9 as chest
            // inventories require; the menu's slot 31 reaches here only when the storage level is
            // above 0.
            storage = Bukkit.createInventory(null, slots, plugin.getMessage("main-gui-storage-title-creation", "slots", String.valueOf(slots)));

            // Load existing contents
            loadCartStorage(cartId, storage);
        }

        // The close listener later removes this entry and saves the inventory under this cart.
        openUpgradeMenus.put(player.getUniqueId(), cartId);
        player.openInventory(storage);
    }

    /**
     * Nine slots per storage level, one chest row each, and 0 for any level outside 1 to 4.
     */
    private int getStorageSlots(int level) {
        return switch (level) {
            case 1 -> 9;
            case 2 -> 18;
            case 3 -> 27;
            case 4 -> 36;
            default -> 0;
        };
    }

    // Public method to get storage slots for external access
    public int getStorageSlotsPublic(int level) {
        return getStorageSlots(level);
    }

    /**
     * Closing the upgrade menu just forgets the cart link; closing a storage removes the link and
     * saves the contents under that cart.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();

        if (title.equals(plugin.getMessage("gui-upgrade"))) {
            openUpgradeMenus.remove(player.getUniqueId());
        } else if (title.startsWith(plugin.getMessage("main-gui-storage"))) {
            // Save storage contents
            UUID cartId = openUpgradeMenus.remove(player.getUniqueId());
            if (cartId != null) {
                saveCartStorage(cartId, event.getInventory());
            }
        }

    }

    /**
     * Starts a boost when nitro is installed and the player's cooldown has expired: the cart is
     * marked active, a task clears the mark after the duration, and the cooldown is set from this
     * moment, so it includes the boost time. Levels 1 and 3 boost for 6 s and levels 2 and 4 for
     * 12 s; cooldown is 60 s at levels 1 and 2 and 40 s at 3 and 4. For example, level 2 boosts
     * for 12 s and is ready again 60 s after activation, 48 s after the boost ends. Returns false
     * without any change when it refuses.
     */
    public boolean activateNitro(Player player, UUID cartId, boolean showWarning) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);
        if (upgrades.nitroLevel < 1) {
            if (showWarning) player.sendMessage(plugin.getMessage("upgrade-dont-have-nitro"));
            return false;
        }

        Long cooldownEnd = nitroCooldowns.get(player.getUniqueId());
        if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
            if (showWarning) {
                // Integer division truncates, so 4.9 s left is shown as 4.
                long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000;
                player.sendMessage(plugin.getMessage("upgrade-nitro-on-cooldown", "remaining", String.valueOf(remaining)));
            }
            return false;
        }

        // Determine nitro duration and cooldown
        int duration = (upgrades.nitroLevel == 1 || upgrades.nitroLevel == 3) ? 6 : 12;
        int cooldown = upgrades.nitroLevel <= 2 ? 60 : 40;

        // Track when nitro will end
        long activeEndTime = System.currentTimeMillis() + duration * 1000L;
        nitroActive.put(cartId, true);
        nitroActiveEnd.put(cartId, activeEndTime);

        player.sendMessage(plugin.getMessage("upgrade-nitro-activated"));
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 0.8f);

        // Schedule nitro deactivation
        new BukkitRunnable() {
            @Override
            public void run() {
                nitroActive.remove(cartId);
                nitroActiveEnd.remove(cartId);
                player.sendMessage(plugin.getMessage("upgrade-nitro-deactivated"));
            }
        }.runTaskLater(plugin, duration * 20L);

        // Set cooldown
        nitroCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + cooldown * 1000L);

        return true;
    }

    /**
     * Adds 0.10 per engine level above 1, plus 0.5 at nitro levels 1 and 2 or 1.0 at levels 3 and
     * 4 while a boost is active. For example, engine 4 with an active level 3 nitro gives 1.0 +
     * 0.3 + 1.0 = 2.3.
     */
    public double getSpeedMultiplier(UUID cartId) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);
        double multiplier = 1.0;

        // Engine speed bonus (10% per level above 1)
        if (upgrades.engineLevel > 1) {
            multiplier += (upgrades.engineLevel - 1) * 0.10;
        }

        // Nitro boost - only applies while nitro is active
        if (nitroActive.getOrDefault(cartId, false)) {
            multiplier += upgrades.nitroLevel <= 2 ? 0.5 : 1.0;
        }

        return multiplier;
    }

    /**
     * Brake level 1 or lower leaves deceleration unchanged at 1.0.
     */
    public double getBrakeMultiplier(UUID cartId) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);
        if (upgrades.brakeLevel > 1) {
            // Return a value greater than 1 to increase deceleration
            // Level 2: 1.25, Level 3: 1.50, Level 4: 1.75
            return 1.0 + ((upgrades.brakeLevel - 1) * 0.25);
        }
        return 1.0;
    }

    /**
     * Copies every slot, including nulls for empty ones, so slot positions are kept, then replaces
     * the saved list for the current server key and persists the cart.
     */
    private void saveCartStorage(UUID cartId, Inventory inventory) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);

        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            items.add(item); // Add null for empty slots
        }

        // Save for current server or default
        if (multiServerEnabled) {
            upgrades.serverStorageContents.put(currentServerName, items);
        } else {
            upgrades.serverStorageContents.put("default", items);
        }

        saveUpgrades(cartId, upgrades);
    }

    /**
     * Copies saved items into the first slots that fit, for example a 36-item save into an 18-slot
     * inventory fills only the first 18; null entries leave their slots empty.
     */
    private void loadCartStorage(UUID cartId, Inventory inventory) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);
        String serverKey = multiServerEnabled ? currentServerName : "default";

        List<ItemStack> items = upgrades.serverStorageContents.get(serverKey);
        if (items != null) {
            for (int i = 0; i < Math.min(items.size(), inventory.getSize()); i++) {
                ItemStack item = items.get(i);
                if (item != null) {
                    inventory.setItem(i, item);
                }
            }
        }
    }

    /**
     * Returns the cached levels, else the ones stored on the minecart entity, else defaults of
     * engine 1, brake 1, nitro 0 and storage 0. Whichever is found is cached, so later calls
     * return the same object and changes to it are shared until saved.
     */
    public CartUpgrades getOrCreateUpgrades(UUID cartId) {
        if (cartUpgrades.containsKey(cartId)) {
            return cartUpgrades.get(cartId);
        }

        // Load from persistent data
        CartUpgrades upgrades = loadUpgradesFromPersistentData(cartId);
        if (upgrades == null) {
            upgrades = new CartUpgrades();
        }
        cartUpgrades.put(cartId, upgrades);
        return upgrades;
    }

    /**
     * Scans every entity in every loaded world for the minecart with this id and decodes its
     * "upgrades" string; returns null when no such cart is loaded or it has no data, which makes
     * the caller use defaults.
     */
    private CartUpgrades loadUpgradesFromPersistentData(UUID cartId) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart) {
                    if (cart.getUniqueId().equals(cartId)) {
                        NamespacedKey key = new NamespacedKey(plugin, "upgrades");
                        if (cart.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                            String data = cart.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                            return CartUpgrades.deserialize(data);
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Updates the cache first, so if no loaded minecart has this id the new levels still apply in
     * memory for this session.
     */
    public void saveUpgrades(UUID cartId, CartUpgrades upgrades) {
        cartUpgrades.put(cartId, upgrades);

        // Save to persistent data
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart) {
                    if (cart.getUniqueId().equals(cartId)) {
                        NamespacedKey key = new NamespacedKey(plugin, "upgrades");
                        // Written under the same plugin-namespaced "upgrades" key that
                        // loadUpgradesFromPersistentData reads.
                        cart.getPersistentDataContainer().set(key, PersistentDataType.STRING, upgrades.serialize());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the cached levels and the active-nitro flag for one cart.
     */
    public void removeUpgradeData(UUID cartId) {
        cartUpgrades.remove(cartId);
        nitroActive.remove(cartId);
    }

    /**
     * Format a material name to be more readable (e.g., IRON_INGOT -> Iron Ingot)
     */
    private String formatMaterialName(Material material) {
        // Splits the enum name on underscores and capitalises each word, so NETHERITE_BLOCK
        // becomes "Netherite Block".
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

    // Method to open cart storage from other handlers
    public void openCartStoragePublic(Player player, UUID cartId, CartUpgrades upgrades) {
        openCartStorage(player, cartId, upgrades);
    }

    /**
     * Clean up orphaned upgrades (carts that no longer exist)
     */
    public int cleanupOrphanedUpgrades() {
        Set<UUID> existingCarts = new HashSet<>();

        // Gather all existing cart UUIDs
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof org.bukkit.entity.Minecart) {
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    if (entity.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
                        existingCarts.add(entity.getUniqueId());
                    }
                }
            }
        }

        // Remove upgrades for non-existent carts
        int removedCount = 0;
        Iterator<Map.Entry<UUID, CartUpgrades>> iterator = cartUpgrades.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CartUpgrades> entry = iterator.next();
            if (!existingCarts.contains(entry.getKey())) {
                iterator.remove();
                removedCount++;
            }
        }

        // Also clean up nitro active states
        nitroActive.entrySet().removeIf(entry -> !existingCarts.contains(entry.getKey()));

        return removedCount;
    }

    /**
     * Clean up all data
     */
    public void cleanup() {
        // Empties the in-memory maps; levels already written to minecart entities are kept and
        // reloaded on next use.
        openUpgradeMenus.clear();
        cartUpgrades.clear();
        nitroCooldowns.clear();
        nitroActive.clear();
    }

    /**
     * One configured upgrade level: a null material means no item is required, amount 0 means one
     * item must be held but none are removed, a cost of 0 is free, and cmdInt is
     * CustomItemUtil.CMD_NONE when the config value was missing or 0.
     */
    private static class UpgradeRequirement {
        Material material;
        int amount;
        double cost;
        int cmdInt;
        String cmdString;
        String customName;

        UpgradeRequirement(Material material, int amount, double cost, int cmdInt, String cmdString, String customName) {
            this.material = material;
            this.amount = amount;
            this.cost = cost;
            this.cmdInt = cmdInt;
            this.cmdString = cmdString;
            this.customName = customName;
        }
    }

    // Public class to hold cart upgrade data
    public static class CartUpgrades {
        public int engineLevel = 1;
        public int brakeLevel = 1;
        public int nitroLevel = 0;
        public int storageLevel = 0;
        public Map<String, List<ItemStack>> serverStorageContents = new HashMap<>(); // Server name -> storage contents

        /**
         * Produces "engine,brake,nitro,storage|" followed by "server:item;item;...|" for each
         * server, where each item is the YAML of an {item: stack} map encoded in Base64 and each
         * empty or unencodable slot is "null;". For example, levels 2,2,1,1 with two default
         * slots, the second empty, give "2,2,1,1|default:<encoded>;null;|".
         */
        public String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append(engineLevel).append(",");
            sb.append(brakeLevel).append(",");
            sb.append(nitroLevel).append(",");
            sb.append(storageLevel).append("|");

            // Save storage for each server
            if (serverStorageContents != null && !serverStorageContents.isEmpty()) {
                for (Map.Entry<String, List<ItemStack>> serverEntry : serverStorageContents.entrySet()) {
                    String serverName = serverEntry.getKey();
                    List<ItemStack> items = serverEntry.getValue();

                    sb.append(serverName).append(":");

                    if (items != null && !items.isEmpty()) {
                        for (ItemStack item : items) {
                            if (item != null) {
                                try {
                                    YamlConfiguration itemConfig = new YamlConfiguration();
                                    itemConfig.set("item", item);
                                    String itemYaml = itemConfig.saveToString();
                                    // Base64 output never contains the |, : or ; separators, so an
                                    // encoded item cannot break the parsing in deserialize.
                                    String encoded = Base64.getEncoder().encodeToString(itemYaml.getBytes());
                                    sb.append(encoded).append(";");
                                } catch (Exception e) {
                                    sb.append("null;");
                                }
                            } else {
                                sb.append("null;");
                            }
                        }
                    }
                    sb.append("|");
                }
            }

            return sb.toString();
        }

        /**
         * Parses the serialize format back; null or empty input gives defaults, a failure anywhere
         * in the outer parsing returns fresh defaults with no storage, and a single item that
         * fails to decode becomes a null slot so the other positions are kept.
         */
        public static CartUpgrades deserialize(String data) {
            CartUpgrades upgrades = new CartUpgrades();

            if (data != null && !data.isEmpty()) {
                try {
                    String[] mainParts = data.split("\\|");

                    // Parse levels
                    String[] levels = mainParts[0].split(",");
                    // With fewer than four numbers the default levels stay in place while storage
                    // sections are still parsed.
                    if (levels.length >= 4) {
                        upgrades.engineLevel = Integer.parseInt(levels[0]);
                        upgrades.brakeLevel = Integer.parseInt(levels[1]);
                        upgrades.nitroLevel = Integer.parseInt(levels[2]);
                        upgrades.storageLevel = Integer.parseInt(levels[3]);
                    }

                    // Parse storage contents per server
                    if (mainParts.length > 1) {
                        // Iterate through all server entries (skip the first one which is levels)
                        for (int i = 1; i < mainParts.length; i++) {
                            // The trailing "|" after the level block and after each server section
                            // leaves empty pieces, which are skipped.
                            if (mainParts[i].isEmpty()) continue;

                            // A limit of 2 splits only at the first colon, separating the server
                            // name from the item list.
                            String[] serverData = mainParts[i].split(":", 2);
                            if (serverData.length == 2) {
                                String serverName = serverData[0];
                                String itemsData = serverData[1];

                                List<ItemStack> items = new ArrayList<>();

                                if (!itemsData.isEmpty()) {
                                    // The trailing ";" produces no empty final element because
                                    // String.split drops trailing empty strings; the "null"
                                    // markers are what preserve empty slot positions.
                                    String[] itemArray = itemsData.split(";");

                                    for (String itemData : itemArray) {
                                        if (itemData.isEmpty()) continue;

                                        if (itemData.equals("null")) {
                                            items.add(null);
                                        } else {
                                            try {
                                                byte[] decoded = Base64.getDecoder().decode(itemData);
                                                String itemYaml = new String(decoded);
                                                YamlConfiguration itemConfig = new YamlConfiguration();
                                                itemConfig.loadFromString(itemYaml);
                                                ItemStack item = itemConfig.getItemStack("item");
                                                items.add(item);
                                            } catch (Exception e) {
                                                items.add(null);
                                            }
                                        }
                                    }
                                }

                                upgrades.serverStorageContents.put(serverName, items);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Return default upgrades on error
                    return new CartUpgrades();
                }
            }

            return upgrades;
        }
    }

    // Public class to hold nitro status information
    public static class NitroStatus {
        public final NitroState state;
        public final long remainingSeconds;

        NitroStatus(NitroState state, long remainingSeconds) {
            this.state = state;
            this.remainingSeconds = remainingSeconds;
        }
    }

    // Public enum for nitro states
    public enum NitroState {
        NOT_INSTALLED,
        ACTIVE,
        READY,
        COOLING_DOWN
    }

    /**
     * Checks in order whether nitro is installed, whether this cart's boost is running, then
     * whether this player's cooldown is running. The active check must come first because the
     * cooldown starts at activation and so overlaps the boost. Active time is floored at 0, while
     * cooldown time is floored at 1 so a cooling state never reads 0, for example 0.4 s left
     * reports 1.
     */
    public NitroStatus getNitroStatus(Player player, UUID cartId) {
        CartUpgrades upgrades = getOrCreateUpgrades(cartId);

        if (upgrades.nitroLevel < 1) {
            return new NitroStatus(NitroState.NOT_INSTALLED, 0);
        }

        // Check if nitro is currently active
        if (nitroActive.getOrDefault(cartId, false)) {
            long end = nitroActiveEnd.getOrDefault(cartId, 0L);
            long remaining = Math.max(0, (end - System.currentTimeMillis()) / 1000);
            return new NitroStatus(NitroState.ACTIVE, remaining);
        }

        // Check cooldown
        Long cooldownEnd = nitroCooldowns.get(player.getUniqueId());
        if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
            long remaining = Math.max(1, (cooldownEnd - System.currentTimeMillis()) / 1000);
            return new NitroStatus(NitroState.COOLING_DOWN, remaining);
        }

        return new NitroStatus(NitroState.READY, 0);
    }
}
