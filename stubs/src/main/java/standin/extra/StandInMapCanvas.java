// Stand-in host: in-memory implementation of org.bukkit.map.MapCanvas (128x128 colour indices).
package standin.extra;

import java.awt.Image;

import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;

public class StandInMapCanvas implements MapCanvas {

    private static final int SIZE = 128;

    // Starts transparent (colour index 0); pixels off the canvas are ignored.
    private final byte[] buffer = new byte[SIZE * SIZE];

    @Override
    public void setPixel(int x, int y, byte color) {
        if (inside(x, y)) {
            buffer[y * SIZE + x] = color;
        }
    }

    @Override
    public byte getPixel(int x, int y) {
        return inside(x, y) ? buffer[y * SIZE + x] : 0;
    }

    @Override
    public void drawImage(int x, int y, Image image) {
        byte[] bytes = MapPalette.imageToBytes(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                setPixel(x + col, y + row, bytes[row * width + col]);
            }
        }
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
    }
}
