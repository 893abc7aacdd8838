// Stand-in for the Bukkit API (org.bukkit.event.Event); not the real server.
package org.bukkit.event;

public abstract class Event {

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
