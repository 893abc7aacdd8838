// Stand-in host: in-memory implementation of org.bukkit.entity.Item (a dropped item).
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import standin.world.StandInWorld;

public class StandInItem extends StandInEntity implements Item {

    private ItemStack stack;

    public StandInItem(StandInWorld world, Location location, ItemStack stack) {
        super(world, location);
        this.stack = stack;
    }

    @Override
    protected double width() {
        return 0.25;
    }

    @Override
    protected double height() {
        return 0.25;
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
