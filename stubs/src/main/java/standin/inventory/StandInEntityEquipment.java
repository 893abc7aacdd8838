// Stand-in host: in-memory implementation of org.bukkit.inventory.EntityEquipment.
package standin.inventory;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StandInEntityEquipment implements EntityEquipment {

    private ItemStack helmet;

    @Override
    public ItemStack getHelmet() {
        return helmet;
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        // getHelmet returns this stored stack itself, or null. The server returns a copy, and an
        // air stack when the slot is empty.
        this.helmet = helmet == null ? null : helmet.clone();
    }
}
