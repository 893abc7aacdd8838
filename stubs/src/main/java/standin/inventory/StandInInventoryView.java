// Stand-in host: in-memory implementation of org.bukkit.inventory.InventoryView.
package standin.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots count the top inventory first (0 to top size - 1), then the player's inventory:
 * its 27 main slots (9-35) and then its hotbar (0-8), as the server numbers them.
 */
public class StandInInventoryView implements InventoryView {

    private final HumanEntity player;
    private final Inventory top;
    private final String title;
    private ItemStack cursor;

    public StandInInventoryView(HumanEntity player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setCursor(ItemStack item) {
        // The stack passed in is kept and later handed back as the same object. The server's
        // setCursor stores a copy, and its getCursor returns a different object.
        cursor = item;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
