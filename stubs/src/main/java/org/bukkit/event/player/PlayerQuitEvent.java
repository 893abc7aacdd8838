// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent); not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}
