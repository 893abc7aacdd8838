// Stand-in for the Bukkit API (org.bukkit.map.MapCanvas); not the real server.
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {

    void setPixel(int x, int y, byte color);

    byte getPixel(int x, int y);

    void drawImage(int x, int y, Image image);
}
