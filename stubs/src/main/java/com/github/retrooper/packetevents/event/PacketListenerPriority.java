// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerPriority); not the real library.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
