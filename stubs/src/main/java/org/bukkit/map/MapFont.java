// Stand-in for the Bukkit API (org.bukkit.map.MapFont); not the real server.
package org.bukkit.map;

import java.util.HashMap;
import java.util.Map;

public class MapFont {

    private final Map<Character, CharacterSprite> chars = new HashMap<>();

    /**
     * setChar always stores the sprite in this stub; Bukkit's MapFont throws IllegalStateException
     * once a font is no longer malleable, as MinecraftFont.Font is.
     */
    public void setChar(char ch, CharacterSprite sprite) {
        chars.put(ch, sprite);
    }

    // Null for a character the font has no sprite for.
    public CharacterSprite getChar(char ch) {
        return chars.get(ch);
    }

    public static class CharacterSprite {

        private final int width;
        private final int height;
        private final boolean[] data;

        public CharacterSprite(int width, int height, boolean[] data) {
            if (data.length != width * height) {
                throw new IllegalArgumentException("size of data does not match dimensions");
            }
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public boolean get(int row, int col) {
            if (row < 0 || col < 0 || row >= height || col >= width) {
                return false;
            }
            return data[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
