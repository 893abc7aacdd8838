package com.cysaro.freecarts.mapdisplay;

import com.cysaro.freecarts.FreeCarts;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Turns the input of a player holding a customization tool map into calls on that player's
 * display: clicks and hotbar scrolling. Dropping the tool is left to CartCustomizerHandler,
 * which ends the session on drop.
 */
public class MapInputHandler implements Listener {
    // A held map has no pointer, and the layers ignore the position, so clicks land on the centre.
    private static final int CLICK_X = 64;
    private static final int CLICK_Y = 64;

    private final MapDisplayManager displayManager;
    private final NamespacedKey colorToolKey;
    private final NamespacedKey paintToolKey;

    public MapInputHandler(FreeCarts plugin, MapDisplayManager displayManager) {
        this.displayManager = displayManager;
        this.colorToolKey = new NamespacedKey(plugin, "customization_tool");
        this.paintToolKey = new NamespacedKey(plugin, "paint_customization_tool");
    }

    /**
     * Not ignoreCancelled: clicks into the air arrive already cancelled.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Action action = event.getAction();
        boolean rightClick;
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            rightClick = true;
        } else if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            rightClick = false;
        } else {
            return;
        }

        Player player = event.getPlayer();
        MapDisplay display = getHeldDisplay(player, player.getInventory().getItemInMainHand());
        if (display == null) {
            return;
        }

        // The tool is used on the map, not on the block.
        event.setCancelled(true);
        display.handleClick(player, CLICK_X, CLICK_Y, rightClick);
    }

    /**
     * A right click on an entity counts as a right click on the map too. Cancelling does not stop
     * CartHandler, which was registered first and ignores the cancel, from e.g. entering a cart.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        MapDisplay display = getHeldDisplay(player, player.getInventory().getItemInMainHand());
        if (display == null) {
            return;
        }

        event.setCancelled(true);
        display.handleClick(player, CLICK_X, CLICK_Y, true);
    }

    /**
     * Scrolling away from the tool scrolls the display instead. The change is cancelled only when
     * a layer handled it, so the map stays in hand.
     */
    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        MapDisplay display = getHeldDisplay(player, player.getInventory().getItem(event.getPreviousSlot()));
        if (display == null) {
            return;
        }

        // Steps 1..4 slots to the right (wrapping over the 9 hotbar slots) count as forward,
        // so scrolling from slot 8 to slot 0 is forward too.
        int step = (event.getNewSlot() - event.getPreviousSlot() + 9) % 9;
        int direction = step <= 4 ? 1 : -1;
        if (display.handleScroll(player, direction)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the player's active display when the item is a customization tool, else null.
     */
    private MapDisplay getHeldDisplay(Player player, ItemStack item) {
        if (item == null || item.getType() != Material.FILLED_MAP || !item.hasItemMeta()) {
            return null;
        }

        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        if (!container.has(colorToolKey, PersistentDataType.STRING)
                && !container.has(paintToolKey, PersistentDataType.STRING)) {
            return null;
        }

        return displayManager.getPlayerDisplay(player);
    }
}
