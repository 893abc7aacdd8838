/*
 * Builds the chest menus players use to manage an owned minecart and turns their clicks and chat
 * replies into ownership, fuel, delivery, customization and display actions. openGUI lays out a
 * main menu whose buttons depend on whether the viewer is a rider, owner or admin. Three sub-menus
 * (customize, access, action bar) open from it and lead back to it. Every menu records the
 * player's cart in openGUIs, and onInventoryClick finds the right handler by matching the view
 * title against configured messages. Buttons that need text close the menu and leave a
 * ChatContext; onPlayerChat takes the next chat line and runs handleChatInput on the main thread.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.GeyserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CartGUIHandler implements Listener {

    /**
     * Collaborators come in through the constructor; the plugin instance also supplies messages,
     * config values and the optional handlers (upgrades, health, garage, action bar, cart model),
     * which are fetched again on each use.
     */
    private final FreeCarts plugin;
    private final OwnershipHandler ownershipHandler;
    private final FuelHandler fuelHandler;
    private final FuelCanHandler fuelCanHandler;
    private final CartCustomizerHandler customizerHandler;
    private final CartLoreHandler loreHandler;

    /**
     * Player UUID to the cart UUID whose menu that player is viewing. Each of the four open
     * methods writes it and onInventoryClose removes it for the four menu titles. Click handlers
     * read it and ignore the click when there is no entry. Only inventory events and open methods
     * touch it, so a plain HashMap is used.
     */
    private final Map<UUID, UUID> openGUIs = new HashMap<>();
    /**
     * Pending chat prompts, one per player, so a new prompt replaces any older one. Click handlers
     * write here on the main thread and onPlayerChat reads it from the chat event, which Bukkit
     * may fire off the main thread, hence the concurrent map.
     */
    private final Map<UUID, ChatContext> chatContexts = new ConcurrentHashMap<>();

    /**
     * A pending prompt: the target cart plus an action string that handleChatInput switches on.
     * The click handlers only set "rename", "add_player", "transfer" or "admin_transfer"; any
     * other value makes the switch do nothing.
     */
    private static class ChatContext {
        UUID cartId;
        String action;
        ChatContext(UUID cartId, String action) {
            this.cartId = cartId;
            this.action = action;
        }
    }

    /**
     * Only stores the references; every handler is used later without null checks, except the
     * upgrade and cart-model handlers fetched from the plugin.
     */
    public CartGUIHandler(FreeCarts plugin, OwnershipHandler ownershipHandler,
                          FuelHandler fuelHandler, FuelCanHandler fuelCanHandler,
                          CartCustomizerHandler customizerHandler,
                          CartLoreHandler loreHandler) {
        this.plugin = plugin;
        this.ownershipHandler = ownershipHandler;
        this.fuelHandler = fuelHandler;
        this.fuelCanHandler = fuelCanHandler;
        this.customizerHandler = customizerHandler;
        this.loreHandler = loreHandler;
    }

    /**
     * Opens the 27-slot main menu for one cart. The layout is built in stages keyed on three
     * facts: can the player ride the cart, do they own it, and do they hold freecarts.admin. A
     * later stage may overwrite a slot an earlier one filled. Slot 4 (info) and slot 10 (fuel) are
     * display-only, because onInventoryClick has no case for them.
     */
    public void openGUI(Player player, UUID cartId) {
        // Gate: a player who can neither ride the cart nor holds freecarts.admin gets a message
        // and no menu.
        if (!ownershipHandler.canRide(cartId, player.getUniqueId()) &&
                !player.hasPermission("freecarts.admin")) {
            player.sendMessage(plugin.getMessage("gui-no-permission-manage"));
            return;
        }

        boolean isOwner = ownershipHandler.isOwner(cartId, player.getUniqueId());
        boolean isAdmin = player.hasPermission("freecarts.admin");

        // Three rows of nine; onInventoryClick ignores raw slots at or past this size, so clicks
        // in the player's own inventory below the menu do nothing.
        int size = 27;
        Inventory gui = Bukkit.createInventory(null, size, plugin.getMessage("main-gui-menu-name"));

        // Java players get gray panes in every slot as filler. Players that GeyserUtil reports as
        // Bedrock get empty slots instead, and the buttons below land on top either way.
        if (!GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta glassMeta = glass.getItemMeta();
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);
            for (int i = 0; i < size; i++) {
                gui.setItem(i, glass);
            }
        }

        ItemStack infoItem = createInfoItem(cartId);
        gui.setItem(4, infoItem);

        // Non-admin riders: fuel at 10, delivery at 12, storage at 26 when the cart's storage
        // upgrade level is above zero, and customize at 14 for owners only.
        if (ownershipHandler.canRide(cartId, player.getUniqueId()) && !isAdmin) {
            ItemStack fuelItem = createFuelInfoItem(cartId);
            gui.setItem(10, fuelItem);
            ItemStack deliveryItem = createDeliveryItem();
            gui.setItem(12, deliveryItem);
            // The upgrade handler may be absent, in which case no storage button appears even for
            // an upgraded cart.
            if (plugin.getUpgradeHandler() != null) {
                CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
                if (upgrades.storageLevel > 0) {
                    ItemStack storageItem = createStorageAccessItem(upgrades.storageLevel);
                    gui.setItem(26, storageItem);
                }
            }
            if (isOwner) {
                ItemStack customizeItem = createCustomizeItem();
                gui.setItem(14, customizeItem);
            }
        }

        // An owner who is also an admin gets the same rider buttons, including customize, because
        // the stage above skips anyone with freecarts.admin.
        if (isOwner && isAdmin) {
            ItemStack fuelItem = createFuelInfoItem(cartId);
            gui.setItem(10, fuelItem);
            ItemStack deliveryItem = createDeliveryItem();
            gui.setItem(12, deliveryItem);
            if (plugin.getUpgradeHandler() != null) {
                CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
                if (upgrades.storageLevel > 0) {
                    ItemStack storageItem = createStorageAccessItem(upgrades.storageLevel);
                    gui.setItem(26, storageItem);
                }
            }
            ItemStack customizeItem = createCustomizeItem();
            gui.setItem(14, customizeItem);

        }

        // Any owner, admin or not, gets access management at 16 and upgrades at 18.
        if (isOwner) {
            ItemStack accessItem = createAccessItem(cartId);
            gui.setItem(16, accessItem);
            ItemStack upgradesItem = createUpgradesItem();
            gui.setItem(18, upgradesItem);
        }

        ItemStack actionBarItem = createActionBarToggleItem();
        gui.setItem(20, actionBarItem);

        ItemStack closeItem = createCloseItem();
        gui.setItem(22, closeItem);

        // The pick button is shown to riders and to holders of freecarts.admin.pick. The click
        // handler applies its own test on slot 24 (rider or freecarts.admin).
        if (ownershipHandler.canRide(cartId, player.getUniqueId()) || player.hasPermission("freecarts.admin.pick")) {
        ItemStack pickItem = createPickItem();
        gui.setItem(24, pickItem);
        }

        // Admins who do not own the cart get the admin tools at 11 to 14. Slots 12 and 14 still
        // hold only filler here, because neither earlier rider stage runs for this combination.
        if (isAdmin && !isOwner) {
            ItemStack takeoverItem = createAdminTakeoverItem();
            gui.setItem(11, takeoverItem);
            ItemStack transferItem = createAdminTransferItem();
            gui.setItem(12, transferItem);
            ItemStack refuelItem = createAdminRefuelItem();
            gui.setItem(13, refuelItem);
            ItemStack repairItem = createAdminRepairItem();
            gui.setItem(14, repairItem);
            if (plugin.getUpgradeHandler() != null) {
            CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
            if (upgrades.storageLevel > 0) {
                ItemStack storageItem = createStorageAccessItem(upgrades.storageLevel);
                gui.setItem(26, storageItem);
                }
            }
        }

        // The cart is recorded before the inventory opens so that the first click can already
        // resolve it.
        openGUIs.put(player.getUniqueId(), cartId);
        player.openInventory(gui);
    }

    /**
     * Dye color comes from fixed thresholds on the raw fuel level, not on a share of
     * max-fuel-level. Level 51 gives lime, 21 to 50 yellow, and 20 or less red plus the low-fuel
     * warning line; with a max of 200, a level of 60 is still lime. maxFuel is only shown in the
     * lore.
     */
    private ItemStack createFuelInfoItem(UUID cartId) {
        int fuelLevel = fuelHandler.getCartFuelLevel(cartId);
        int maxFuel = plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100);

        // Thresholds 50 and 20 must stay in step with the warning check below, which uses the same
        // 20.
        Material material = fuelLevel > 50 ? Material.LIME_DYE :
                fuelLevel > 20 ? Material.YELLOW_DYE : Material.RED_DYE;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-fuel-level"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-fuel-current", "fuellevel", String.valueOf(fuelLevel)));
        lore.add(plugin.getMessage("main-gui-fuel-max", "maxfuel", String.valueOf(maxFuel)));
        lore.add("");

        if (fuelLevel <=20) {
            lore.add(plugin.getMessage("main-gui-fuel-low-warn"));
        }
        lore.add(plugin.getMessage("main-gui-fuel-lore1"));
        lore.add(plugin.getMessage("main-gui-fuel-lore2"));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-fuel-can-hint"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Shows three config prices (defaults 50, 25 and 50). String.valueOf on a double always prints
     * a decimal, so a price of 25 shows as "25.0".
     */
    private ItemStack createDeliveryItem() {
        ItemStack item = new ItemStack(Material.ENDER_CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-order-delivery"));

        // The three keys are read each time the item is built, so a config reload shows up on the
        // next menu open.
        double deliveryCost = plugin.getConfig().getDouble("freecarts.fuel-can.delivery-cost", 50.0);
        double fuelcanCost = plugin.getConfig().getDouble("freecarts.fuel-can.cost", 25.0);
        double repairkitCost = plugin.getConfig().getDouble("freecarts.repair-kit.cost", 50.0);

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-order-lore1"));
        lore.add(plugin.getMessage("main-gui-order-lore2"));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-order-lore3", "deliveryCost", String.valueOf(deliveryCost)));
        lore.add(plugin.getMessage("main-gui-order-lore4", "fuelcanCost", String.valueOf(fuelcanCost)));
        lore.add(plugin.getMessage("main-gui-order-lore5", "repairkitCost", String.valueOf(repairkitCost)));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-order-lore6"));
        lore.add(plugin.getMessage("main-gui-order-lore7"));
        lore.add(plugin.getMessage("main-gui-order-lore8"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCustomizeItem() {
        ItemStack item = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-customize"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-customize-lore1"));
        lore.add(plugin.getMessage("main-gui-customize-lore2"));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-customize-lore3"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The lore shows only a count of authorized players; the names are listed in the access menu
     * instead.
     */
    private ItemStack createAccessItem(UUID cartId) {
        ItemStack item = new ItemStack(Material.IRON_DOOR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-access"));

        // Its size() is read for the count, so this must not return null for a known cart.
        Set<UUID> authorized = ownershipHandler.getAuthorizedPlayers(cartId);

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-access-lore1"));
        lore.add(plugin.getMessage("main-gui-access-lore2"));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-access-lore3", "number", String.valueOf(authorized.size())));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-access-lore4"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The lore has the name line or a no-name line, then health (only when the health handler's
     * healthEnabled flag is set), then the owner. A cart with no owner shows the literal "None".
     */
    private ItemStack createInfoItem(UUID cartId) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-cart-info"));

        String cartName = ownershipHandler.getCartName(cartId);
        UUID ownerId = ownershipHandler.getOwner(cartId);
        String ownerName = ownerId != null ? ownershipHandler.getPlayerName(ownerId) : "None";
        // Health is fetched even when healthEnabled is false; the value is then simply not shown.
        int cartHealth = plugin.getHealthHandler().getCartHealth(cartId);

        List<String> lore = new ArrayList<>();
        if (cartName != null) {
            lore.add(plugin.getMessage("main-gui-cart-info-lore1", "cartName", cartName));
        } else {
            lore.add(plugin.getMessage("main-gui-cart-info-lore2"));
        }

        if (plugin.getHealthHandler().healthEnabled) {
            lore.add(plugin.getMessage("main-gui-cart-info-lore3", "cartHealth", String.valueOf(cartHealth)));
        }
        lore.add(plugin.getMessage("main-gui-cart-info-lore4", "ownerName", ownerName));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createActionBarToggleItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-actionbar-settings"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-actionbar-settings-lore"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The second lore line depends on whether the garage handler reports the garage as enabled, so
     * the item reflects the config at the time the menu opens.
     */
    private ItemStack createPickItem() {
        ItemStack item = new ItemStack(Material.HOPPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-pick"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-pick-lore1"));
        // getGarageHandler() is used without a null check, so a garage handler must exist whenever
        // this item is built.
        if(plugin.getGarageHandler().isGarageEnabled()){
          lore.add(plugin.getMessage("main-gui-pick-lore2"));
        }else {
        lore.add(plugin.getMessage("main-gui-pick-lore3"));
        }
        lore.add("");
        lore.add(plugin.getMessage("main-gui-pick-lore4"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Slot 22 in the main menu; the click handler only closes the inventory for it.
     */
    private ItemStack createCloseItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-close-button"));

        List<String> lore = new ArrayList<>();
        // A single space is used as the lore line, so the tooltip shows a blank line under the
        // name.
        lore.add(plugin.translateColors(" "));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The four admin tool items follow one pattern: a configured name, one configured lore line
     * and a trailing blank line. Their clicks are handled in the admin, non-owner branch of
     * onInventoryClick.
     */
    private ItemStack createAdminTakeoverItem() {
        ItemStack item = new ItemStack(Material.COMMAND_BLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-admin-takeover"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-admin-takeover-lore"));
        lore.add("");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createAdminTransferItem() {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-admin-transfer"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-admin-transfer-lore"));
        lore.add("");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createAdminRefuelItem() {
        ItemStack item = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-admin-refuel"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-admin-refuel-lore"));
        lore.add("");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createAdminRepairItem() {
        ItemStack item = new ItemStack(Material.ANVIL);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-admin-repair"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-admin-repair-lore"));
        lore.add("");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Slot 18, owners only; the click hands off to the upgrade handler's own menu.
     */
    private ItemStack createUpgradesItem() {
        ItemStack item = new ItemStack(Material.ANVIL);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-upgrade"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-upgrade-lore1"));
        lore.add(plugin.getMessage("main-gui-upgrade-lore2"));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-upgrade-lore3"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The slot count shown is whatever the upgrade handler maps this level to. The caller has
     * already checked that the level is above zero and that the upgrade handler exists.
     */
    private ItemStack createStorageAccessItem(int storageLevel) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.getMessage("main-gui-storage"));

        int slots = plugin.getUpgradeHandler().getStorageSlotsPublic(storageLevel);

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("main-gui-storage-lore1"));
        lore.add(plugin.getMessage("main-gui-storage-lore2", "storageLevel", String.valueOf(storageLevel)));
        lore.add(plugin.getMessage("main-gui-storage-lore3", "slots", String.valueOf(slots)));
        lore.add("");
        lore.add(plugin.getMessage("main-gui-storage-lore4"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }


    /**
     * Routes clicks to the menu whose title matches a configured message. The main menu is handled
     * inline; the three sub-menus go to their own handlers. Any other inventory is left untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        if (title.equals(plugin.getMessage("main-gui-menu-name"))) {
            // Cancelled first, so no item can be moved out of the menu even when a check below
            // returns early.
            event.setCancelled(true);

            UUID cartId = openGUIs.get(player.getUniqueId());
            if (cartId == null) return;

            int slot = event.getRawSlot();

            // Raw slots past the top inventory belong to the player's own inventory, and negative
            // values mean outside the window; neither does anything.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // The cart entity must be found before any button works, including the ones that never
            // use it. If it can't be found, the menu closes with a message.
            Minecart cart = findCartById(cartId);
            if (cart == null) {
                player.sendMessage(plugin.getMessage("cart-not-found"));
                player.closeInventory();
                return;
            }

            // Permissions are checked again at click time, so changes since the menu opened take
            // effect.
            boolean isOwner = ownershipHandler.isOwner(cartId, player.getUniqueId());
            boolean isAdmin = player.hasPermission("freecarts.admin");

            // The rider actions (12, 14, 26) and the admin actions (11 to 14, 26) never share a
            // slot with the common switch below (16 to 24). A click therefore triggers at most one
            // action, even though both blocks run.
            if (ownershipHandler.canRide(cartId, player.getUniqueId()) && !isAdmin) {
                switch (slot) {
                    case 12:
                        // A left click orders fuel cans and any other click orders repair kits.
                        // Shift changes the amount from 1 to 5, so a shift plus right click asks
                        // for 5 repair kits.
                        String itemType = event.isLeftClick() ? "fuelcan" : "repairkit";
                        int amount = event.isShiftClick() ? 5 : 1;

                        // The menu closes before the delivery runs, so any messages or inventory
                        // changes from the fuel can handler reach a player who is no longer in the
                        // menu.
                        player.closeInventory();

                        fuelCanHandler.handleDelivery(player, amount, itemType);
                        break;
                    case 14:
                        // Ownership is checked again, because a non-owner rider can reach this
                        // case by clicking the filler pane at 14.
                        if (ownershipHandler.isOwner(cartId, player.getUniqueId())) {
                            player.closeInventory();
                            openCustomizeMenu(player, cartId);
                        }
                        break;
                    case 26:
                        // This repeats the storage-level test from openGUI, so a click on the
                        // filler at 26 does nothing when the cart has no storage.
                        if (plugin.getUpgradeHandler() != null) {
                            CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
                            if (upgrades.storageLevel > 0) {
                                player.closeInventory();
                                plugin.getUpgradeHandler().openCartStoragePublic(player, cartId, upgrades);
                            }
                        }
                        break;
                }

            }
            if (isAdmin) {
            // An owner who is also an admin gets the rider actions; an admin who is not the owner
            // gets the admin tools in the else branch.
            if(isOwner) {
                switch (slot) {
                    case 12:
                        String itemType = event.isLeftClick() ? "fuelcan" : "repairkit";
                        int amount = event.isShiftClick() ? 5 : 1;

                        player.closeInventory();

                        fuelCanHandler.handleDelivery(player, amount, itemType);
                        break;
                    case 14:
                        if (ownershipHandler.isOwner(cartId, player.getUniqueId())) {
                            player.closeInventory();
                            openCustomizeMenu(player, cartId);
                        }
                        break;
                    case 26:
                        if (plugin.getUpgradeHandler() != null) {
                            CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
                            if (upgrades.storageLevel > 0) {
                                player.closeInventory();
                                plugin.getUpgradeHandler().openCartStoragePublic(player, cartId, upgrades);
                            }
                        }
                        break;
                }
            } else {
                    switch(slot) {
                        case 11:
                        // Makes the clicking admin the owner at once, with no confirmation step.
                        ownershipHandler.adminTakeOwnership(cartId, player.getUniqueId());
                        player.sendMessage(plugin.getMessage("admin-takeover"));
                        player.closeInventory();
                        break;
                        case 12:
                            player.closeInventory();
                            // Admin transfer asks for a player name in chat; handleChatInput later
                            // assigns ownership to that player.
                            chatContexts.put(player.getUniqueId(), new ChatContext(cartId, "admin_transfer"));
                            player.sendMessage(plugin.getMessage("gui-type-name-to-transfer"));
                            break;
                        case 13:
                            // Refuelling takes the live cart entity resolved above.
                            fuelHandler.adminRefuel(player, cart);
                            player.closeInventory();
                            break;
                        case 14:
                            // Repair runs as a command dispatched as this player, so that
                            // command's own permission and target handling apply.
                            player.performCommand("freecart admin repair");
                            player.closeInventory();
                            break;
                        case 26:
                            if(plugin.getUpgradeHandler() != null) {
                            CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler().getOrCreateUpgrades(cartId);
                                if(upgrades.storageLevel > 0) {
                                    player.closeInventory();
                                plugin.getUpgradeHandler().openCartStoragePublic(player, cartId, upgrades);
                                }
                            }
                        break;
                    }
                }
            }

            // Shared buttons, checked for every role after the role-specific switch.
            switch (slot) {
                case 16:
                    if (isOwner) {
                        player.closeInventory();
                        // The access menu opens on the next tick after the close, rather than
                        // during this click event.
                        Bukkit.getScheduler().runTask(plugin, () -> openAccessMenu(player, cartId));
                    }
                    break;
                case 18:
                    if (isOwner) {
                        player.closeInventory();
                        if (plugin.getUpgradeHandler() != null) {
                            plugin.getUpgradeHandler().openUpgradeMenu(player, cartId);
                        }
                    }
                    break;
                case 20:
                    // Already cancelled at the top; setting it again has no further effect.
                    event.setCancelled(true);
                    player.closeInventory();
                    Bukkit.getScheduler().runTask(plugin, () -> openActionBarMenu(player, cartId));
                    break;
                case 22:
                    player.closeInventory();
                    break;
                case 24:
                   // Picking up needs rider rights or freecarts.admin; anyone else returns with
                   // the menu still open.
                   if(!ownershipHandler.canRide(cartId, player.getUniqueId()) && !isAdmin) {
                    return;
                   }
                        player.closeInventory();
                        // Dispatches the pick command as the player, with the cart's stored name
                        // as its argument.
                        player.performCommand("freecart pick " + ownershipHandler.getCartName(cart.getUniqueId()));
                        break;
                    }

        } else if(title.equals(plugin.getMessage("main-gui-customize"))) {
            // The customize menu's title uses the same message key as the customize button's name
            // in the main menu.
            handleCustomizeMenuClick(event, player);
        } else if (title.equals(plugin.getMessage("main-gui-access"))) {
            handleAccessMenuClick(event, player);
        } else if (title.equals(plugin.getMessage("main-gui-actionbar-menu-name"))) {
            handleActionBarMenuClick(event, player);
        }
    }
    /**
     * 27-slot customize menu: rename at 10, name color at 12, lore at 14, paint at 16 and back at
     * 22. Callers close the main menu first, and its close removes the openGUIs entry, so this
     * method records the cart again.
     */
    private void openCustomizeMenu(Player player, UUID cartId) {
        Inventory menu = Bukkit.createInventory(null, 27, plugin.getMessage("main-gui-customize"));

        if (!GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta glassMeta = glass.getItemMeta();
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);

            for (int i = 0; i < 27; i++) {
                menu.setItem(i, glass);
            }
        }

        ItemStack renameItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta renameMeta = renameItem.getItemMeta();
        renameMeta.setDisplayName(plugin.getMessage("main-gui-rename"));
        String currentName = ownershipHandler.getCartName(cartId);
        List<String> renameLore = new ArrayList<>();
        renameLore.add(plugin.getMessage("main-gui-rename-lore1"));
        renameLore.add(plugin.getMessage("main-gui-rename-lore2"));
        renameLore.add("");
        if (currentName != null) {
            renameLore.add(plugin.getMessage("main-gui-rename-lore3", "currentName", currentName));
        } else {
            renameLore.add(plugin.getMessage("main-gui-rename-lore4"));
        }
        renameLore.add("");
        renameLore.add(plugin.getMessage("main-gui-rename-lore5"));
        renameMeta.setLore(renameLore);
        renameItem.setItemMeta(renameMeta);
        menu.setItem(10, renameItem);

        ItemStack colorItem = new ItemStack(Material.PAINTING);
        ItemMeta colorMeta = colorItem.getItemMeta();
        colorMeta.setDisplayName(plugin.getMessage("main-gui-name-color"));
        List<String> colorLore = new ArrayList<>();
        colorLore.add(plugin.getMessage("main-gui-name-color-lore1"));
        colorLore.add(plugin.getMessage("main-gui-name-color-lore2"));
        colorLore.add("");
        colorLore.add(plugin.getMessage("main-gui-name-color-lore3"));
        colorMeta.setLore(colorLore);
        colorItem.setItemMeta(colorMeta);
        menu.setItem(12, colorItem);

        ItemStack loreItem = new ItemStack(Material.OAK_SIGN);
        ItemMeta loreMeta = loreItem.getItemMeta();
        loreMeta.setDisplayName(plugin.getMessage("gui-customize-lore-name"));
        List<String> loreLore = new ArrayList<>();
        loreLore.add(plugin.getMessage("gui-customize-lore-lore1"));
        // The lore and paint items reuse the name-color item's second and third lore lines.
        loreLore.add(plugin.getMessage("main-gui-name-color-lore2"));
        loreLore.add("");
        loreLore.add(plugin.getMessage("main-gui-name-color-lore3"));
        loreMeta.setLore(loreLore);
        loreItem.setItemMeta(loreMeta);
        menu.setItem(14, loreItem);

        ItemStack paintItem = new ItemStack(Material.RED_DYE);
        ItemMeta paintMeta = paintItem.getItemMeta();
        paintMeta.setDisplayName(plugin.getMessage("gui-customize-paint-name"));
        List<String> paintLore = new ArrayList<>();
        paintLore.add(plugin.getMessage("gui-customize-paint-lore1"));
        paintLore.add(plugin.getMessage("main-gui-name-color-lore2"));
        paintLore.add("");
        paintLore.add(plugin.getMessage("main-gui-name-color-lore3"));
        paintMeta.setLore(paintLore);
        paintItem.setItemMeta(paintMeta);
        menu.setItem(16, paintItem);

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(plugin.getMessage("main-gui-back"));
        backItem.setItemMeta(backMeta);
        menu.setItem(22, backItem);

        // Without this entry, handleCustomizeMenuClick would ignore every click.
        openGUIs.put(player.getUniqueId(), cartId);
        player.openInventory(menu);
    }

    /**
     * Handles the customize menu. It checks no permissions itself; the main menu only offers the
     * way here to owners. Every action except back closes the menu first.
     */
    private void handleCustomizeMenuClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);

        UUID cartId = openGUIs.get(player.getUniqueId());
        if (cartId == null) return;

        int slot = event.getRawSlot();

        // The menu size is fixed at 27; clicks in the player's own inventory fall outside this
        // range.
        if (slot < 0 || slot >= 27) return;

        switch (slot) {
            case 10:
                player.closeInventory();
                // Rename is a chat prompt; length and the ownership check happen in
                // handleChatInput.
                chatContexts.put(player.getUniqueId(), new ChatContext(cartId, "rename"));
                player.sendMessage(plugin.getMessage("type-new-name"));
                break;
            case 12:
                    player.closeInventory();
                    // The name-color button hands the player a customization tool for this cart
                    // rather than editing in the menu.
                    customizerHandler.giveCustomizationTool(player, cartId);
                    break;
            case 14:
                player.closeInventory();
                loreHandler.startLoreCustomization(player, cartId);
                    break;
            case 16:
                player.closeInventory();
                // Painting needs the cart model handler; without it the player gets a fixed red
                // error message.
                if(plugin.getCartModelHandler() != null) {
                    customizerHandler.givePaintCustomizationTool(player, cartId);
                    } else {
                        player.sendMessage(plugin.translateColors("&cCart model system is not available!"));
                    }
                    break;
            case 22:
                player.closeInventory();
                // Back rebuilds the main menu, running its permission gate and layout again with
                // current data.
                openGUI(player, cartId);
                break;
        }

    }

    /**
     * 45-slot access menu listing authorized players as heads in slots 10 to 16. At most seven are
     * shown, in the set's iteration order, so with nine authorized players two are not listed. The
     * fixed buttons are add at 37, transfer at 39 and back at 40.
     */
    private void openAccessMenu(Player player, UUID cartId) {
        Inventory accessGUI = Bukkit.createInventory(null, 45, plugin.getMessage("main-gui-access"));

        if (!GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta glassMeta = glass.getItemMeta();
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);

            for (int i = 0; i < 45; i++) {
                accessGUI.setItem(i, glass);
            }
        }

        Set<UUID> authorized = ownershipHandler.getAuthorizedPlayers(cartId);
        int slot = 10;

        for (UUID authId : authorized) {
            // Stops once slot 16 is filled, so heads never reach the row where the buttons sit.
            if (slot > 16) break;

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta headMeta = head.getItemMeta();
            String name = ownershipHandler.getPlayerName(authId);
            headMeta.setDisplayName(plugin.translateColors("&e" + name));

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getMessage("gui-access-remove"));
            headMeta.setLore(lore);

            // Each head carries the player's UUID as a string under the key auth_player. The click
            // handler reads it to know whom to remove, without relying on the display name.
            NamespacedKey key = new NamespacedKey(plugin, "auth_player");
            headMeta.getPersistentDataContainer().set(key, PersistentDataType.STRING, authId.toString());

            head.setItemMeta(headMeta);
            accessGUI.setItem(slot++, head);
        }

        ItemStack addItem = new ItemStack(Material.EMERALD);
        ItemMeta addMeta = addItem.getItemMeta();
        addMeta.setDisplayName(plugin.getMessage("gui-access-add"));
        List<String> addLore = new ArrayList<>();
        addLore.add(plugin.getMessage("gui-access-add-lore1"));
        addLore.add("");
        addLore.add(plugin.getMessage("gui-access-add-lore2"));
        addMeta.setLore(addLore);
        addItem.setItemMeta(addMeta);
        accessGUI.setItem(37, addItem);

        ItemStack transferItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta transferMeta = transferItem.getItemMeta();
        transferMeta.setDisplayName(plugin.getMessage("gui-access-transfer"));
        List<String> transferLore = new ArrayList<>();
        transferLore.add(plugin.getMessage("gui-access-transfer-lore1"));
        transferLore.add(plugin.getMessage("gui-access-transfer-lore2"));
        transferLore.add("");
        transferLore.add(plugin.getMessage("gui-access-transfer-lore3"));
        transferMeta.setLore(transferLore);
        transferItem.setItemMeta(transferMeta);
        accessGUI.setItem(39, transferItem);

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(plugin.getMessage("main-gui-back"));
        backItem.setItemMeta(backMeta);
        accessGUI.setItem(40, backItem);

        // The cart is recorded again because the main menu's close removed the entry.
        openGUIs.put(player.getUniqueId(), cartId);
        player.openInventory(accessGUI);
    }

    /**
     * Handles the access menu. The three fixed buttons are checked by slot before any item lookup;
     * any other slot only acts if the clicked item carries the auth_player tag. Filler panes and
     * empty slots have no tag and are ignored.
     */
    private void handleAccessMenuClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);

        UUID cartId = openGUIs.get(player.getUniqueId());
        if (cartId == null) return;

        int slot = event.getRawSlot();

        if (slot < 0 || slot >= 45) return;

        if (slot == 40) {
            player.closeInventory();
            openGUI(player, cartId);
            return;
        }

        if (slot == 37) {
            player.closeInventory();
            // Adding a player is a chat prompt; the name is resolved in handleChatInput.
            chatContexts.put(player.getUniqueId(), new ChatContext(cartId, "add_player"));
            player.sendMessage(plugin.getMessage("gui-cart-access-typename"));
            return;
        }

        if (slot == 39) {
            player.closeInventory();
            // This is the owner transfer; it differs from the admin transfer prompt only in the
            // action string.
            chatContexts.put(player.getUniqueId(), new ChatContext(cartId, "transfer"));
            player.sendMessage(plugin.getMessage("gui-type-name-to-transfer"));
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        NamespacedKey key = new NamespacedKey(plugin, "auth_player");
        if (clicked.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            String authIdStr = clicked.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
            try {
                UUID authId = UUID.fromString(authIdStr);
                // The clicking player's UUID is passed in, and OwnershipHandler's boolean result
                // decides the outcome. On true the menu is rebuilt on the next tick without the
                // removed head; on false the menu stays open and nothing is said.
                if (ownershipHandler.removeAuthorizedPlayer(cartId, player.getUniqueId(), authId)) {
                    player.sendMessage(plugin.getMessage("gui-cart-access-removed"));
                    player.closeInventory();
                    Bukkit.getScheduler().runTask(plugin, () -> openAccessMenu(player, cartId));
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * 27-slot menu with up to four stat toggles in slots 10, 12, 14 and 16, in getStats order;
     * stats past the fourth get no button. Back is at 22.
     */
    private void openActionBarMenu(Player player, UUID cartId) {
        ActionBarHandler actionBarHandler = plugin.getActionBarHandler();
        List<ActionBarHandler.CartStat> stats = actionBarHandler.getStats();


        Inventory menu = Bukkit.createInventory(null, 27, plugin.getMessage("main-gui-actionbar-menu-name"));

        if (!GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta glassMeta = glass.getItemMeta();
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);

            for (int i = 0; i < 27; i++) {
                menu.setItem(i, glass);
            }
        }

        // This slot array must match the one in handleActionBarMenuClick, because the click side
        // maps slots back to stats by the same index.
        int[] slots = {10, 12, 14, 16};
        for (int i = 0; i < stats.size() && i < slots.length; i++) {
            menu.setItem(slots[i], createStatToggleItem(player, stats.get(i)));
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(plugin.getMessage("main-gui-back"));
        backItem.setItemMeta(backMeta);
        menu.setItem(22, backItem);

        openGUIs.put(player.getUniqueId(), cartId);
        player.openInventory(menu);
    }

    /**
     * The color and text show the player's current setting: red concrete with a disabled line when
     * the stat is hidden, lime with an enabled line otherwise. These labels are fixed English
     * text, not configured messages.
     */
    private ItemStack createStatToggleItem(Player player, ActionBarHandler.CartStat stat) {
        ActionBarHandler actionBarHandler = plugin.getActionBarHandler();  
        boolean hidden = actionBarHandler.isStatHidden(player, stat);

        ItemStack item = new ItemStack(hidden ? Material.RED_CONCRETE : Material.LIME_CONCRETE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.translateColors("&f" + stat.displayName() + " Display"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.translateColors(hidden ? "&c✗ Disabled" : "&a✔ Enabled"));
        lore.add(plugin.translateColors("&7Click to toggle"));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Maps the clicked slot back to a stat through the same slots array and getStats order used to
     * build the menu. It toggles that stat, then reopens the menu on the next tick so the item
     * shows the new state.
     */
    private void handleActionBarMenuClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);

        UUID cartId = openGUIs.get(player.getUniqueId());
        if (cartId == null) return;

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 27) return;

        ActionBarHandler actionBarHandler = plugin.getActionBarHandler();  
        List<ActionBarHandler.CartStat> stats = actionBarHandler.getStats();
        int[] slots = {10, 12, 14, 16};

        for (int i = 0; i < stats.size() && i < slots.length; i++) {
            if (slot == slots[i]) {
                // If getStats returned a different order between building and clicking, this would
                // toggle whichever stat now sits at that index.
                actionBarHandler.toggleStat(player, stats.get(i));

                player.closeInventory();
                Bukkit.getScheduler().runTask(plugin, () -> openActionBarMenu(player, cartId));
                return;
            }
        }

        // Back closes this menu and rebuilds the main menu at once.
        if (slot == 22) {
            player.closeInventory();
            openGUI(player, cartId);
        }
    }

    /**
     * Only players with a pending prompt are affected; their message is cancelled so it never
     * reaches public chat.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ChatContext context = chatContexts.get(player.getUniqueId());

        if (context == null) return;

        event.setCancelled(true);

        // Trimmed before use, so " Cancel " also cancels, and names and new cart names lose
        // surrounding spaces.
        String message = event.getMessage().trim();

        // "cancel" in any letter case drops the prompt without running the action.
        if (message.equalsIgnoreCase("cancel")) {
            chatContexts.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessage("main-gui-cancelled"));
            return;
        }

        // The action runs on the main server thread, because it looks up players and changes
        // ownership through the Bukkit API. The prompt is removed inside the same task, after the
        // action has run.
        Bukkit.getScheduler().runTask(plugin, () -> {
            handleChatInput(player, context, message);
            chatContexts.remove(player.getUniqueId());
        });
    }

    /**
     * Applies one chat reply to the cart saved in the context. Early returns only skip the success
     * message; the scheduled task in onPlayerChat still removes the prompt, so a bad name ends the
     * prompt rather than asking again.
     */
    private void handleChatInput(Player player, ChatContext context, String input) {
        UUID cartId = context.cartId;

        switch (context.action) {
            case "rename":
                // Names longer than 32 characters are rejected: 32 passes, 33 fails. Whether the
                // player may rename the cart is decided by setCartName's result.
                if (input.length() > 32) {
                    player.sendMessage(plugin.getMessage("name-too-long"));
                    return;
                }
                if (ownershipHandler.setCartName(cartId, player.getUniqueId(), input)) {
                    player.sendMessage(plugin.getMessage("gui-rename-success", "input", input));
                } else {
                    player.sendMessage(plugin.getMessage("gui-rename-failed"));
                }
                break;

            case "add_player":
                // Resolved against online players only, so a player who is offline is reported as
                // not found.
                Player target = Bukkit.getPlayer(input);
                if (target == null) {
                    player.sendMessage(plugin.getMessage("player-not-found", "player", input));
                    return;
                }
                // The clicking player's UUID goes in as the acting player; only on success are
                // both sides told.
                if (ownershipHandler.addAuthorizedPlayer(cartId, player.getUniqueId(), target.getUniqueId())) {
                    player.sendMessage(plugin.getMessage("gui-access-granted", "player", target.getName()));
                    target.sendMessage(plugin.getMessage("access-granted"));
                } else {
                    player.sendMessage(plugin.getMessage("gui-access-failed"));
                }
                break;

            case "transfer":
                Player newOwner = Bukkit.getPlayer(input);
                if (newOwner == null) {
                    player.sendMessage(plugin.getMessage("player-not-found", "player", input));
                    return;
                }
                // Same pattern as add_player: OwnershipHandler decides whether the caller may
                // transfer, and both parties are told only on success.
                if (ownershipHandler.transferOwnership(cartId, player.getUniqueId(), newOwner.getUniqueId())) {
                    player.sendMessage(plugin.getMessage("ownership-transferred", "player", newOwner.getName()));
                    newOwner.sendMessage(plugin.getMessage("ownership-new-owner"));
                } else {
                    player.sendMessage(plugin.getMessage("ownership-transfer-failed"));
                }
                break;

            case "admin_transfer":
                Player adminTarget = Bukkit.getPlayer(input);
                if (adminTarget == null) {
                    player.sendMessage(plugin.getMessage("player-not-found", "player", input));
                    return;
                }

                // Unlike the owner transfer, this call has no result to check, so the success
                // messages are always sent once the target is found.
                ownershipHandler.adminTakeOwnership(cartId, adminTarget.getUniqueId());
                player.sendMessage(plugin.getMessage("admin-ownership-transferred", "player", adminTarget.getName()));
                adminTarget.sendMessage(plugin.getMessage("admin-ownership-given"));

                break;
        }
    }

    /**
     * Clears the cart entry when one of the four menus closes. Switching between menus closes the
     * old one first, which is why each open method records the cart again. Closing other
     * inventories, such as storage or the upgrade menu, leaves any entry as it is.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();

        if (title.equals(plugin.getMessage("main-gui-menu-name"))
                || title.equals(plugin.getMessage("main-gui-access"))
                || title.equals(plugin.getMessage("main-gui-actionbar-menu-name"))
                || title.equals(plugin.getMessage("main-gui-customize"))) {
            openGUIs.remove(player.getUniqueId());
        }
    }

    /**
     * Finds the live minecart for a cart UUID, or returns null. It first asks the server for the
     * entity. If that fails, it uses the world and chunk stored in OwnershipHandler, holds that
     * chunk with a plugin ticket, and tries the lookup again before scanning the chunk's entities.
     */
    private Minecart findCartById(UUID cartId) {
        Entity fast = Bukkit.getEntity(cartId);
        // The fast path works when the cart is in a loaded chunk; a match that is not a Minecart
        // falls through to the stored location.
        if (fast instanceof Minecart minecart) return minecart;

        OwnershipHandler ownership = plugin.getOwnershipHandler();
        String worldName = ownership.getCartWorldName(cartId);
        int chunkX = ownership.getCartChunkX(cartId);
        int chunkZ = ownership.getCartChunkZ(cartId);

        // A missing world name, or chunk X equal to Integer.MIN_VALUE, is treated as having no
        // stored location.
        if (worldName == null || chunkX == Integer.MIN_VALUE) return null;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        // Keep the stored chunk loaded until the next tick so the cart entity can be found
        world.addPluginChunkTicket(chunkX, chunkZ, plugin);

        // Removal is scheduled right after the ticket is added, so the ticket lasts until the next
        // tick whether or not the cart is found.
        Bukkit.getScheduler().runTask(plugin, () -> world.removePluginChunkTicket(chunkX, chunkZ, plugin));

        try {
            fast = Bukkit.getEntity(cartId);
            if (fast instanceof Minecart mc) return mc;

            // World.getChunkAt loads the chunk if needed, so the entity scan can look at a chunk
            // that was unloaded until now.
            Chunk chunk = world.getChunkAt(chunkX, chunkZ);
            for (Entity e : chunk.getEntities()) {
                if (e instanceof Minecart mc && mc.getUniqueId().equals(cartId)) {
                    return mc;
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Drops every menu mapping and every pending chat prompt at once.
     */
    public void cleanup() {
        openGUIs.clear();
        chatContexts.clear();
    }

}
