// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta); not the real server.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    CustomModelDataComponent getCustomModelDataComponent();
}
