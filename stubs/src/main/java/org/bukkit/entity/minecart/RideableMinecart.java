// Stand-in for the Bukkit API (org.bukkit.entity.minecart.RideableMinecart); not the real server.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface RideableMinecart extends Minecart {
}
