// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEventsAPI); not the real library.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public abstract class PacketEventsAPI<T> {

    private final EventManager eventManager = new EventManager();
    private volatile boolean loaded;
    private volatile boolean initialized;

    public void load() {
        loaded = true;
    }

    // Packets reach the listeners only while the API is initialized.
    public void init() {
        if (!loaded) {
            load();
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void terminate() {
        if (initialized) {
            eventManager.unregisterAllListeners();
            initialized = false;
        }
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
