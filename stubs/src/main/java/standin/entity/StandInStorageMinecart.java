// Stand-in host: in-memory implementation of org.bukkit.entity.minecart.StorageMinecart.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.inventory.Inventory;
import standin.inventory.StandInInventory;
import standin.world.StandInWorld;

/** A minecart with a 27-slot chest inventory whose holder is the cart. */
public class StandInStorageMinecart extends StandInMinecart implements StorageMinecart {

    private final Inventory inventory;

    public StandInStorageMinecart(StandInWorld world, Location location) {
        super(world, location);
        this.inventory = new StandInInventory(this, 27, "Minecart with Chest");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public EntityType getType() {
        return EntityType.CHEST_MINECART;
    }

    @Override
    public String getName() {
        return getCustomName() != null ? getCustomName() : "Minecart with Chest";
    }
}
