// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerRespawnEvent); not the real server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn,
            RespawnReason respawnReason) {
        super(respawnPlayer);
    }

    public enum RespawnReason {
        DEATH,
        END_PORTAL,
        PLUGIN
    }
}
