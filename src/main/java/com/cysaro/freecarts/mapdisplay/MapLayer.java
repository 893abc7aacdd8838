package com.cysaro.freecarts.mapdisplay;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;

/**
 * One drawing and input layer of a MapDisplay. Layers are drawn in the order they were added,
 * on top of the display's background.
 */
public abstract class MapLayer {

    public abstract void render(MapCanvas canvas, Player player, MapDisplay.PlayerSession session);

    /**
     * Returns true when the click was handled; later layers then don't see it.
     */
    public abstract boolean handleClick(Player player, MapDisplay.PlayerSession session, int clickX, int clickY, boolean rightClick);

    /**
     * direction is 1 for a scroll forward (next hotbar slot) and -1 for a scroll back.
     */
    public abstract boolean handleScroll(Player player, MapDisplay.PlayerSession session, int direction);

    public abstract boolean handleKeyPress(Player player, MapDisplay.PlayerSession session, String key);

    /**
     * Nothing to do: the display redraws every viewer's canvas on each render anyway.
     */
    public void markDirty() {
    }
}
