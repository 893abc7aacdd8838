// Stand-in host: in-memory implementation of org.bukkit.inventory.Inventory (a chest-like inventory).
package standin.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold copies of what is put in; getItem and getContents hand out the stored stacks
 * themselves, so changing one (for example its amount) changes the slot, as the server's item
 * mirrors do. A stack left with no amount, or of air, counts as an empty slot.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** Host-side: the title the inventory was created with. */
    public String getTitle() {
        return title;
    }

    /** Slots addItem, removeItem and firstEmpty work on. */
    protected int storageSize() {
        return items.length;
    }

    protected ItemStack slot(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            items[index] = null;
            return null;
        }
        return item;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slot(index);
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        Objects.requireNonNull(toAdd, "Items cannot be null");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = Objects.requireNonNull(toAdd[i], "ItemStack cannot be null");
            int max = item.getMaxStackSize();
            while (item.getAmount() > 0) {
                int partial = firstPartial(item);
                if (partial != -1) {
                    ItemStack existing = items[partial];
                    int moved = Math.min(item.getAmount(), existing.getMaxStackSize() - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int free = firstEmpty();
                if (free == -1) {
                    leftover.put(i, item);
                    break;
                }
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(item.getAmount(), max));
                items[free] = stack;
                // The argument stack is lowered to zero once it is fully stored. The server's
                // addItem stops as soon as the last portion fits, so that portion's amount stays
                // on the argument stack there.
                item.setAmount(item.getAmount() - stack.getAmount());
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack existing = slot(i);
            if (existing != null && existing.getAmount() < existing.getMaxStackSize() && existing.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = slot(i);
        }
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slot(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
