// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEvents); not the real library.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI<?> newApi) {
        api = newApi;
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }
}
