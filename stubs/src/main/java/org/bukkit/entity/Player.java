// Stand-in for the Bukkit API (org.bukkit.entity.Player); not the real server.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;

/**
 * Declares only part of Bukkit's Player interface.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void chat(String msg);

    boolean performCommand(String command);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    void sendBlockChange(Location loc, BlockData block);

    Spigot spigot();

    class Spigot {

        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
