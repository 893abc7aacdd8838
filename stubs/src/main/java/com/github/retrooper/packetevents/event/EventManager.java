// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.EventManager); not the real library.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /**
     * Host: hands a received packet to every listener, lowest priority first and in registration
     * order within a priority. Cancelled packets still reach the later listeners.
     */
    public void callEvent(PacketReceiveEvent event) {
        List<PacketListenerAbstract> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        for (PacketListenerAbstract listener : ordered) {
            listener.onPacketReceive(event);
        }
    }
}
