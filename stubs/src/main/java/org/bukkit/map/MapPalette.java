// Stand-in for the Bukkit API (org.bukkit.map.MapPalette); not the real server.
package org.bukkit.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class MapPalette {

    // Base colours; index = base * 4 + shade. Base 0 is transparent. Base 8 is white and base 29 near
    // black, so index 34 reads as white and 119 as black, as on a game map.
    private static final int[] BASE = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
        0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
        0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
        0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5
    };

    // Brightness of each shade out of 255.
    private static final int[] SHADE = {180, 220, 255, 135};

    /**
     * The table has 32 base colours, so indices stay within 0 to 127. Bukkit's palette has many
     * more base colours.
     */
    private static final Color[] COLORS = new Color[BASE.length * 4];

    static {
        for (int i = 0; i < COLORS.length; i++) {
            int base = BASE[i / 4];
            if (i < 4) {
                COLORS[i] = new Color(0, 0, 0, 0);
                continue;
            }
            int shade = SHADE[i % 4];
            COLORS[i] = new Color(((base >> 16) & 0xFF) * shade / 255, ((base >> 8) & 0xFF) * shade / 255,
                    (base & 0xFF) * shade / 255);
        }
    }

    private MapPalette() {
    }

    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return 0;
        }
        int best = 4;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 4; i < COLORS.length; i++) {
            Color c = COLORS[i];
            int dr = c.getRed() - color.getRed();
            int dg = c.getGreen() - color.getGreen();
            int db = c.getBlue() - color.getBlue();
            // This is a plain squared RGB distance. Bukkit weights the red, green and blue terms
            // by the mean red, so the two can pick different indices for the same colour.
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return (byte) best;
    }

    public static byte[] imageToBytes(Image image) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage temp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = temp.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        int[] pixels = temp.getRGB(0, 0, width, height, null, 0, width);
        byte[] result = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            result[i] = matchColor(new Color(pixels[i], true));
        }
        return result;
    }
}
