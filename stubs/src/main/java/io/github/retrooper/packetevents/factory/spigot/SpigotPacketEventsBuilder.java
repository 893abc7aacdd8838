// Stand-in for the PacketEvents API (io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder); not the real library.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI<Plugin> build(Plugin plugin) {
        return new PacketEventsAPI<Plugin>() {
        };
    }
}
