// Stand-in host: in-memory implementation of org.bukkit.inventory.CraftingInventory (a crafting table).
package standin.inventory;

import java.util.Arrays;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slot 0 is the result, slots 1-9 the 3x3 matrix, as on the server. */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    public StandInCraftingInventory(InventoryHolder holder) {
        super(holder, 10, "Crafting");
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, 10);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        if (contents.length > 9) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected 9 or less");
        }
        for (int i = 0; i < 9; i++) {
            setItem(i + 1, i < contents.length ? contents[i] : null);
        }
    }
}
