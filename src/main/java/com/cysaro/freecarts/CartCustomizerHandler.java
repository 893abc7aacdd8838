/*
 * Gives a cart's owner a map item that works as an on-screen customization menu, and acts on the
 * menu's state when that item is dropped. There are two tool kinds, name colour and paint model.
 * Each give method runs the same guards, then binds a per-player persistent map view to a new
 * MapDisplay and tags the item. It also records player to cart in playerCartSessions. The drop
 * handler reads that session and the display's per-player values. For the colour tool it writes
 * the index to the cart's persistent data; quit and cleanup discard session state without saving.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.mapdisplay.MapDisplay;
import com.cysaro.freecarts.mapdisplay.MapDisplayManager;
import com.cysaro.freecarts.mapdisplay.MapInputHandler;
import com.cysaro.freecarts.mapdisplay.widgets.ColorPickerLayer;
import com.cysaro.freecarts.mapdisplay.widgets.PaintPickerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/**
 * Owns the single MapDisplayManager that both tool kinds share with the MapInputHandler registered
 * in the constructor.
 */
public class CartCustomizerHandler implements Listener {
    private final FreeCarts plugin;
    private final OwnershipHandler ownershipHandler;
    private final MapDisplayManager displayManager;
    /**
     * Maps a player UUID to the cart UUID of the last tool given. There is one entry per player
     * across both tool kinds, so a later give overwrites the earlier cart id, and dropping either
     * tool removes the entry.
     */
    private final Map<UUID, UUID> playerCartSessions;

    public CartCustomizerHandler(FreeCarts plugin, OwnershipHandler ownershipHandler) {
        this.plugin = plugin;
        this.ownershipHandler = ownershipHandler;
        this.displayManager = new MapDisplayManager(plugin);
        this.playerCartSessions = new HashMap<>();

        // The input handler gets this same displayManager, so the displays created below are the
        // ones it sees.
        plugin.getServer().getPluginManager().registerEvents(
                new MapInputHandler(plugin, displayManager), plugin);
    }

    /**
     * Each guard sends a message and returns before any display, item or session is created, so a
     * refusal leaves no state behind.
     */
    public void giveCustomizationTool(Player player, UUID cartId) {
        if (!ownershipHandler.isOwner(cartId, player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("customize-only-own-carts"));
            return;
        }

        // The colour lock applies only when a garage handler and an upgrade handler exist and
        // upgrades are enabled; otherwise any owner passes this check.
        if (plugin.getGarageHandler() != null &&
                plugin.getGarageHandler().getUpgradeHandler() != null &&
                plugin.getGarageHandler().getUpgradeHandler().isUpgradesEnabled() &&
                !plugin.getGarageHandler().getUpgradeHandler().hasFeatureUnlocked(
                        player.getUniqueId(),
                        GarageUpgradeHandler.GarageFeature.COLOR)) {
            player.sendMessage(plugin.getMessage("garage-feature-locked-color"));
            return;
        }

        // firstEmpty returns -1 when no slot is free. Checking it before building the item means
        // the later addItem has a slot to fill.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.getMessage("customization-inventory-full"));
            return;
        }

        // Only the colour-tool key is searched, so a held paint tool does not block giving a
        // colour tool.
        NamespacedKey key = new NamespacedKey(plugin, "customization_tool");
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.FILLED_MAP && item.hasItemMeta()) {
                MapMeta meta = (MapMeta) item.getItemMeta();
                if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                    player.sendMessage(plugin.getMessage("customization-tool-exists"));
                    return;
                }
            }
        }

        // The view name is fixed per player and tool kind, so repeated calls reuse one map view
        // instead of allocating a new one each time.
        MapView mapView = displayManager.getOrCreatePersistentMapView(
                "cart_customization_" + player.getUniqueId(), player.getWorld());

        // A fresh random id is used per call, so the new display is registered under a key no
        // earlier display used.
        UUID displayId = UUID.randomUUID();
        MapDisplay display = displayManager.getOrCreateDisplay(displayId);
        // The view comes from getOrCreatePersistentMapView under a name fixed per player, so it may
        // already carry a renderer from this player's earlier call; removing them all first leaves
        // this display as the only one drawing on it.
        mapView.getRenderers().forEach(mapView::removeRenderer);
        mapView.addRenderer(display);

        display.setBackgroundTexture("textures/gui/customization_menu.png");

        ColorPickerLayer colorPicker = new ColorPickerLayer(10, 48, 10, cartId);
        display.addLayer(colorPicker);

        // Session values are kept per player on the display. The current page starts at 0 on every
        // give.
        display.getSession(player).set("current_page", 0);

        // Seeding color_index from the cart means the menu starts at the stored colour. The drop
        // handler later reads this same key to save it back.
        CartCustomizationData data = loadCustomizationData(cartId);
        display.getSession(player).set("color_index", data.colorIndex);

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();

        // If the meta is null, the item is given without the tag or view, and the drop handler
        // will not recognise it.
        if (mapMeta != null) {
            mapMeta.setDisplayName(plugin.getMessage("customize-menu-name"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getMessage("customize-menu-lore1"));
            lore.add(plugin.getMessage("customize-menu-lore2"));
            lore.add(plugin.getMessage("customize-menu-lore3"));
            lore.add(plugin.getMessage("customize-menu-lore4"));
            mapMeta.setLore(lore);

            // The cart id is stored as text. The drop handler only tests that the key is present
            // and takes the cart from playerCartSessions instead.
            NamespacedKey pdcKey = new NamespacedKey(plugin, "customization_tool");
            mapMeta.getPersistentDataContainer().set(pdcKey,
                    PersistentDataType.STRING,
                    cartId.toString());

            mapMeta.setMapView(mapView);
            mapItem.setItemMeta(mapMeta);
        }

        player.getInventory().addItem(mapItem);
        // Linking player to display here is what lets getPlayerDisplay in the drop handler find
        // this display.
        displayManager.setPlayerDisplay(player, displayId);
        playerCartSessions.put(player.getUniqueId(), cartId);

        player.sendMessage(plugin.getMessage("customization-tool-given"));
    }

    /**
     * Paint variant: same guard order, plus a required model id for the cart, checked before the
     * inventory.
     */
    public void givePaintCustomizationTool(Player player, UUID cartId) {
        if (!ownershipHandler.isOwner(cartId, player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("customize-only-own-carts"));
            return;
        }

        if (plugin.getGarageHandler() != null &&
                plugin.getGarageHandler().getUpgradeHandler() != null &&
                plugin.getGarageHandler().getUpgradeHandler().isUpgradesEnabled() &&
                !plugin.getGarageHandler().getUpgradeHandler().hasFeatureUnlocked(
                        player.getUniqueId(),
                        GarageUpgradeHandler.GarageFeature.PAINT)) {
            player.sendMessage(plugin.getMessage("garage-feature-locked-paint"));
            return;
        }

        // Only loaded entities in each world are scanned. The break leaves just the inner loop, so
        // later worlds are still walked. currentModelId stays null if the cart is not loaded, the
        // model handler is absent, or getModelId returns null.
        String currentModelId = null;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && entity.getUniqueId().equals(cartId)) {
                    if (plugin.getCartModelHandler() != null) {
                        currentModelId = plugin.getCartModelHandler().getModelId(cart);
                    }
                    break;
                }
            }
        }

        if (currentModelId == null) {
            player.sendMessage(plugin.getMessage("cart-no-custom-model"));
            return;
        }

        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.getMessage("customization-inventory-full"));
            return;
        }

        NamespacedKey key = new NamespacedKey(plugin, "paint_customization_tool");
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.FILLED_MAP && item.hasItemMeta()) {
                MapMeta meta = (MapMeta) item.getItemMeta();
                if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                    player.sendMessage(plugin.getMessage("customization-tool-exists"));
                    return;
                }
            }
        }

        MapView mapView = displayManager.getOrCreatePersistentMapView(
                "cart_paint_customization_" + player.getUniqueId(), player.getWorld());

        UUID displayId = UUID.randomUUID();
        MapDisplay display = displayManager.getOrCreateDisplay(displayId);
        mapView.getRenderers().forEach(mapView::removeRenderer);
        mapView.addRenderer(display);

        display.setBackgroundTexture("textures/gui/paint_customization_menu.png");

        PaintPickerLayer paintPicker = new PaintPickerLayer(10, 48, 10, cartId);
        display.addLayer(paintPicker);
        display.getSession(player).set("current_page", 0);
        // The cart's current model id is stored in the session next to the page, using the key
        // current_model_id.
        display.getSession(player).set("current_model_id", currentModelId);

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();

        if (mapMeta != null) {
            mapMeta.setDisplayName(plugin.getMessage("customize-menu-name"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getMessage("customize-menu-lore1"));
            lore.add(plugin.getMessage("customize-menu-lore2"));
            lore.add(plugin.getMessage("customize-menu-lore3"));
            lore.add(plugin.getMessage("customize-menu-lore4"));
            mapMeta.setLore(lore);

            NamespacedKey pdcKey = new NamespacedKey(plugin, "paint_customization_tool");
            mapMeta.getPersistentDataContainer().set(pdcKey,
                    PersistentDataType.STRING,
                    cartId.toString());

            mapMeta.setMapView(mapView);
            mapItem.setItemMeta(mapMeta);
        }

        player.getInventory().addItem(mapItem);
        displayManager.setPlayerDisplay(player, displayId);
        playerCartSessions.put(player.getUniqueId(), cartId);

        player.sendMessage(plugin.getMessage("customization-tool-given"));
    }

    /**
     * This is a linear scan that returns on the first matching minecart. If no loaded cart
     * matches, or no integer is stored under name_color_index, the default colorIndex of 0 is
     * returned.
     */
    private CartCustomizationData loadCustomizationData(UUID cartId) {
        CartCustomizationData data = new CartCustomizationData();

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && entity.getUniqueId().equals(cartId)) {
                    NamespacedKey colorKey = new NamespacedKey(plugin, "name_color_index");
                    if (cart.getPersistentDataContainer().has(colorKey, PersistentDataType.INTEGER)) {
                        Integer colorIdx = cart.getPersistentDataContainer()
                                .get(colorKey, PersistentDataType.INTEGER);
                        if (colorIdx != null) {
                            data.colorIndex = colorIdx;
                        }
                    }
                    return data;
                }
            }
        }

        return data;
    }

    /**
     * Writes onto the first matching loaded minecart. If none is found, nothing is stored and the
     * caller is not told.
     */
    private void saveCustomizationData(UUID cartId, CartCustomizationData data) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && entity.getUniqueId().equals(cartId)) {
                    NamespacedKey colorKey = new NamespacedKey(plugin, "name_color_index");
                    cart.getPersistentDataContainer().set(colorKey,
                            PersistentDataType.INTEGER, data.colorIndex);
                    return;
                }
            }
        }
    }

    /**
     * Removing the dropped entity makes dropping the tool consume it. The colour key is tested
     * first and returns, so an item carrying both tags is handled only as a colour tool.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();

        if (item.getType() == Material.FILLED_MAP && item.hasItemMeta()) {
            MapMeta meta = (MapMeta) item.getItemMeta();
            NamespacedKey key = new NamespacedKey(plugin, "customization_tool");

            if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                event.getItemDrop().remove();

                Player player = event.getPlayer();
                // The cart comes from the session map, not from the item's tag. After the entry is
                // gone, a second drop skips saving but still clears the display and sends the
                // message.
                UUID cartId = playerCartSessions.get(player.getUniqueId());

                if (cartId != null) {
                    MapDisplay display = displayManager.getPlayerDisplay(player);
                    if (display != null) {
                        // The cast assumes color_index holds an Integer. For example, if the
                        // session holds 3, then 3 is written to the cart under name_color_index.
                        Integer colorIndex = (Integer) display.getSession(player).get("color_index");

                        if (colorIndex != null) {
                            CartCustomizationData data = new CartCustomizationData();
                            data.colorIndex = colorIndex;
                            saveCustomizationData(cartId, data);
                        }
                    }

                    playerCartSessions.remove(player.getUniqueId());
                }

                // Clearing the display and sending the message run even when no session existed
                // for the player.
                displayManager.clearPlayerDisplay(player);
                player.sendMessage(plugin.getMessage("customization-saved"));
                return;
            }

            NamespacedKey paintKey = new NamespacedKey(plugin, "paint_customization_tool");
            if (meta.getPersistentDataContainer().has(paintKey, PersistentDataType.STRING)) {
                event.getItemDrop().remove();

                Player player = event.getPlayer();
                UUID cartId = playerCartSessions.get(player.getUniqueId());

                if (cartId != null) {
                    MapDisplay display = displayManager.getPlayerDisplay(player);
                    if (display != null) {
                        // For the paint tool only selected_model_id is read, to decide on the
                        // level-up sound. Nothing is written to the cart in this handler.
                        String selectedModelId = (String) display.getSession(player)
                                .get("selected_model_id");

                        if (selectedModelId != null) {
                            player.playSound(player.getLocation(),
                                    Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                        }
                    }

                    playerCartSessions.remove(player.getUniqueId());
                }

                displayManager.clearPlayerDisplay(player);
                player.sendMessage(plugin.getMessage("paint-customize-complete"));
            }
        }
    }

    /**
     * Leaving discards the display and session without the save done on drop, so a colour picked
     * but not confirmed by dropping is not persisted here.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        displayManager.clearPlayerDisplay(player);
        playerCartSessions.remove(player.getUniqueId());
    }

    /**
     * This tears down every display through the manager and forgets all player-to-cart sessions at
     * once.
     */
    public void cleanup() {
        displayManager.cleanup();
        playerCartSessions.clear();
    }

    /**
     * Same lookup and defaults as the private loader, so an unknown or unloaded cart reads as
     * colour index 0.
     */
    public CartCustomizationData getCustomizationData(UUID cartId) {
        return loadCustomizationData(cartId);
    }

    /**
     * Carries the colour index between loading, the session and saving; 0 is the value used
     * whenever nothing is stored.
     */
    public static class CartCustomizationData {
        public int colorIndex = 0;
    }
}
