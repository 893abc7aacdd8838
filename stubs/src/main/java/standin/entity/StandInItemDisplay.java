// Stand-in host: in-memory implementation of org.bukkit.entity.ItemDisplay.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import standin.world.StandInWorld;

public class StandInItemDisplay extends StandInDisplay implements ItemDisplay {

    private ItemStack item;

    public StandInItemDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM_DISPLAY;
    }

    @Override
    public ItemStack getItemStack() {
        return item == null ? null : item.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
