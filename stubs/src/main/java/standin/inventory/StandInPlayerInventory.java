// Stand-in host: in-memory implementation of org.bukkit.inventory.PlayerInventory.
package standin.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slot layout as on the server: 0-8 hotbar, 9-35 main storage, 36-39 armour (boots, leggings,
 * chestplate, helmet), 40 off hand.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private static final int STORAGE_SIZE = 36;
    private static final int OFF_HAND_SLOT = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = slot(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = slot(OFF_HAND_SLOT);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public InventoryType getType() {
        return InventoryType.PLAYER;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
