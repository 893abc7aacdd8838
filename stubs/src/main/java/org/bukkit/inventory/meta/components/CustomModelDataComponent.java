// Stand-in for the Bukkit API (org.bukkit.inventory.meta.components.CustomModelDataComponent); not the real server.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {

    List<Float> getFloats();

    List<String> getStrings();
}
