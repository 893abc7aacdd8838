// Stand-in for the Bukkit API (org.bukkit.map.MinecraftFont); not the real server.
package org.bukkit.map;

public class MinecraftFont extends MapFont {

    private static final int WIDTH = 5;
    private static final int HEIGHT = 8;

    public static final MinecraftFont Font = new MinecraftFont();

    // Fixed-width stand-in font: printable ASCII, every glyph a 5x7 box outline over an empty
    // bottom row; the space is blank.
    private MinecraftFont() {
        for (char ch = 32; ch < 127; ch++) {
            boolean[] data = new boolean[WIDTH * HEIGHT];
            if (ch != ' ') {
                for (int row = 0; row < HEIGHT - 1; row++) {
                    for (int col = 0; col < WIDTH; col++) {
                        data[row * WIDTH + col] = row == 0 || row == HEIGHT - 2 || col == 0 || col == WIDTH - 1;
                    }
                }
            }
            setChar(ch, new CharacterSprite(WIDTH, HEIGHT, data));
        }
    }
}
