// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketReceiveEvent); not the real library.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketReceiveEvent {

    private final PacketTypeCommon packetType;
    private final Object player;
    private final Object[] fields;
    private boolean cancelled;

    /** Host: a packet of this type from this player, carrying the field values in wire order. */
    public PacketReceiveEvent(PacketTypeCommon packetType, Object player, Object... fields) {
        this.packetType = packetType;
        this.player = player;
        this.fields = fields;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Host: the packet's field at this position, read by the packet wrappers. */
    public Object getField(int index) {
        return fields[index];
    }
}
