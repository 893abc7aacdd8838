// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent); not the real server.
package org.bukkit.event.inventory;

import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final SlotType slotType;
    private final int rawSlot;
    private final ClickType click;

    /**
     * The action argument is dropped, where Bukkit keeps it for getAction.
     */
    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public ItemStack getCurrentItem() {
        if (slotType == SlotType.OUTSIDE) {
            return null;
        }
        return getView().getItem(rawSlot);
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
