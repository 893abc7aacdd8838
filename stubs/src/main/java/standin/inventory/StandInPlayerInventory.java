// Stand-in host: in-memory implementation of org.bukkit.inventory.PlayerInventory.
package standin.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slot layout as on the server: 0-8 hotbar, 9-35 main storage, 36-39 armour (boots, leggings,
 * chestplate, helmet), 40 off hand.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private static final int STORAGE_SIZE = 36;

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
    public HumanEntity getHolder() {
        return owner;
    }
}
