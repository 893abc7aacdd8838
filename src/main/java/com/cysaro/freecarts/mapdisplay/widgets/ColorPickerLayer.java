/*
 * Draws a scrolling strip of ten fixed colors on a 128 by 128 map canvas and lets the player step
 * through them by clicking or scrolling. The position lives in the field selectedIndex and is
 * mirrored into the player session under "color_index". The input handlers write it there and call
 * markDirty, and the next render reads it back before drawing. Each render paints five swatches
 * around the selection and writes the selected color's name. When a cart id was supplied, it also
 * looks up that minecart's stored name and previews it in the selected color.
 */
package com.cysaro.freecarts.mapdisplay.widgets;

import com.cysaro.freecarts.mapdisplay.MapDisplay;
import com.cysaro.freecarts.mapdisplay.MapLayer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MinecraftFont;

/**
 * Color picker layer - allows player to select colors for cart customization
 */
public class ColorPickerLayer extends MapLayer {
    
    /**
     * In render, y is the top row of the swatch strip, and the strip is centered horizontally on
     * column 64.
     */
    private final int x, y;
    /**
     * Side length in pixels of each square swatch; neighbouring swatches sit colorSize + 2 apart,
     * which leaves a two-pixel gap.
     */
    private final int colorSize;
    /**
     * The order matters because getColorName indexes a parallel array of names by position, so any
     * entry added, removed or moved here must be matched there.
     */
    private final List<Color> colors;
    /**
     * The handlers keep this in 0 to colors.size() - 1 with modulo arithmetic, but render
     * overwrites it from the session without a range check.
     */
    private int selectedIndex;
    /**
     * When null, render skips the cart name preview entirely.
     */
    private final UUID cartId;
    
    /**
     * Starts at index 0 (White); the ten colors are added in the same order as the names in
     * getColorName.
     */
    @SuppressWarnings("unused")
    public ColorPickerLayer(int x, int y, int colorSize, UUID cartId) {
        this.x = x;
        this.y = y;
    this.colorSize = colorSize;
    this.cartId = cartId;
        this.colors = new ArrayList<>();
        this.selectedIndex = 0;
        
        // Initialize with some default colors   
        colors.add(Color.WHITE);         // White
        colors.add(Color.RED);           // Red
        colors.add(new Color(255, 140, 0)); // Orange
        colors.add(new Color(255, 255, 0)); // Yellow
        colors.add(Color.GREEN);         // Green
        colors.add(Color.CYAN);          // Cyan
        colors.add(Color.BLUE);          // Blue
        colors.add(Color.MAGENTA);       // Magenta
        colors.add(new Color(128, 0, 128)); // Purple
        colors.add(Color.GRAY);          // Gray
    }
    
    /**
     * Draw order matters: swatches first, then the border around the center swatch, then the text,
     * so later text overwrites earlier pixels where they overlap. Every pixel write is clipped to
     * the 0 to 127 map bounds.
     */
    @Override
    public void render(MapCanvas canvas, Player player, MapDisplay.PlayerSession session) {
        // Load saved selected index from session
        Integer sessionIndex = (Integer) session.get("color_index");
        // A missing key leaves the field as it was, so a render before any input shows index 0.
        if (sessionIndex != null) {
            selectedIndex = sessionIndex;
        }
        
        int centerX = 64;
        int centerY = y;
        
        // Draw color swatches (centered on map, wrapped around)
        for (int i = -2; i <= 2; i++) {
            // Adding colors.size() keeps the dividend non-negative before the modulo. With
            // selectedIndex 0 and i = -2, (0 - 2 + 10) % 10 = 8, so Purple appears two slots left
            // of White.
            int index = (selectedIndex + i + colors.size()) % colors.size();
            Color color = colors.get(index);
            byte mapColor = MapPalette.matchColor(color);
            
            // Centers slot 0 on column 64 and steps colorSize + 2 per slot; with colorSize 10 the
            // five swatches start at columns 35, 47, 59, 71 and 83.
            int drawX = centerX + (i * (colorSize + 2)) - (colorSize / 2);
            
            // Draw color swatch
            for (int px = 0; px < colorSize; px++) {
                for (int py = 0; py < colorSize; py++) {
                    int screenX = drawX + px;
                    int screenY = centerY + py;
                    if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                        canvas.setPixel(screenX, screenY, mapColor);
                    }
                }
            }
            
            // Draw selection border if this is the center color
            if (i == 0) {
                // The horizontal edges run from -1 to colorSize inclusive so they cover the
                // corners, while the vertical edges below span only the swatch's own rows, one
                // column outside each side. All border pixels use palette index 0.
                for (int px = -1; px <= colorSize; px++) {
                    int screenX1 = drawX + px;
                    int screenY1 = centerY - 1;
                    int screenY2 = centerY + colorSize;
                    
                    if (screenX1 >= 0 && screenX1 < 128) {
                        if (screenY1 >= 0) canvas.setPixel(screenX1, screenY1, (byte)0);
                        if (screenY2 < 128) canvas.setPixel(screenX1, screenY2, (byte)0);
                    }
                }
                for (int py = 0; py < colorSize; py++) {
                    int screenX1 = drawX - 1;
                    int screenX2 = drawX + colorSize;
                    int screenY = centerY + py;
                    
                    if (screenY >= 0 && screenY < 128) {
                        if (screenX1 >= 0) canvas.setPixel(screenX1, screenY, (byte)0);
                        if (screenX2 < 128) canvas.setPixel(screenX2, screenY, (byte)0);
                    }
                }
            }
        }
        
        // Draw color name
        String colorName = getColorName(selectedIndex);
        // The name starts at fixed column 82, row 33, independent of y and colorSize.
        int textX = 82;
        int textY = 33;
        
        // MinecraftFont returns null for a character it has no glyph for; such characters are
        // skipped below and take up no width.
        MapFont.CharacterSprite[] sprites = new MapFont.CharacterSprite[colorName.length()];
        for (int i = 0; i < colorName.length(); i++) {
            sprites[i] = MinecraftFont.Font.getChar(colorName.charAt(i));
        }
        
        int currentX = textX;
        for (MapFont.CharacterSprite sprite : sprites) {
            if (sprite != null) {
                for (int py = 0; py < sprite.getHeight(); py++) {
                    for (int px = 0; px < sprite.getWidth(); px++) {
                        // sprite.get takes the row first, then the column.
                        if (sprite.get(py, px)) {
                            int screenX = currentX + px;
                            int screenY = textY + py;
                            if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                canvas.setPixel(screenX, screenY, MapPalette.matchColor(colors.get(selectedIndex)));
                            }
                        }
                    }
                }
                // Each glyph advances the pen by its width plus one pixel of spacing.
                currentX += sprite.getWidth() + 1;
            }
        }
        
        // Draw cart name preview if a cart is linked
        if (cartId != null) {
            // The name is looked up again on every render, so a renamed cart shows its new name on
            // the next redraw. If the cart is not found or has no stored name, nothing is drawn.
            String cartName = getCartName();
            if (cartName != null && !cartName.isEmpty()) {
                int previewY = 75;
                
                // Calculate total width
                MapFont.CharacterSprite[] nameSprites = new MapFont.CharacterSprite[cartName.length()];
                // totalWidth includes one trailing spacing pixel per glyph: three 5-pixel glyphs
                // give 18, so nameX = 64 - 9 = 55.
                int totalWidth = 0;
                for (int i = 0; i < cartName.length(); i++) {
                    nameSprites[i] = MinecraftFont.Font.getChar(cartName.charAt(i));
                    if (nameSprites[i] != null) {
                        totalWidth += nameSprites[i].getWidth() + 1;
                    }
                }
                
                int nameX = centerX - (totalWidth / 2);
                
                // Render cart name in selected color
                for (MapFont.CharacterSprite sprite : nameSprites) {
                    if (sprite != null) {
                        for (int py = 0; py < sprite.getHeight(); py++) {
                            for (int px = 0; px < sprite.getWidth(); px++) {
                                if (sprite.get(py, px)) {
                                    int screenX = nameX + px;
                                    int screenY = previewY + py;
                                    if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                        canvas.setPixel(screenX, screenY, MapPalette.matchColor(colors.get(selectedIndex)));
                                    }
                                }
                            }
                        }
                        nameX += sprite.getWidth() + 1;
                    }
                }
            }
        }
    }
    
    /**
     * Maps a colors index to its display name by position; an index outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getColorName(int index) {
        String[] names = {
            "White", "Red", "Orange", "Yellow", "Green",
            "Cyan", "Blue", "Magenta", "Purple", "Gray"
        };
        return names[index];
    }
    
    /**
     * Scans every entity in every loaded world for a minecart whose UUID equals cartId, so the
     * cost grows with the entity count. Returns null if no such minecart exists or it has no
     * string under the FreeCarts "cart_name" key.
     */
    private String getCartName() {
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof org.bukkit.entity.Minecart && 
                    entity.getUniqueId().equals(cartId)) {
                    // Get the STORED name from PDC, not the display custom name
                    org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(
                        org.bukkit.Bukkit.getPluginManager().getPlugin("FreeCarts"),
                        "cart_name"
                    );
                    if (entity.getPersistentDataContainer().has(key, org.bukkit.persistence.PersistentDataType.STRING)) {
                        return entity.getPersistentDataContainer().get(key, org.bukkit.persistence.PersistentDataType.STRING);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Right click moves forward and any other click backward, wrapping at both ends: from White
     * (0), a left click gives (0 - 1 + 10) % 10 = 9, Gray. The index is saved to the session
     * before markDirty so the next render reads the same value back. The click position is ignored
     * and the method always returns true.
     */
    @Override
    public boolean handleClick(Player player, MapDisplay.PlayerSession session, int clickX, int clickY, boolean rightClick) {
        // Click to cycle through colors
        if (rightClick) {
            selectedIndex = (selectedIndex + 1) % colors.size();
        } else {
            selectedIndex = (selectedIndex - 1 + colors.size()) % colors.size();
        }
        session.set("color_index", selectedIndex);
        markDirty();
        return true;
    }
    
    /**
     * A positive direction moves forward, while zero or negative moves backward, with the same
     * wrap and session save as handleClick.
     */
    @Override
    public boolean handleScroll(Player player, MapDisplay.PlayerSession session, int direction) {
        if (direction > 0) {
            selectedIndex = (selectedIndex + 1) % colors.size();
        } else {
            selectedIndex = (selectedIndex - 1 + colors.size()) % colors.size();
        }
        session.set("color_index", selectedIndex);
        markDirty();
        return true;
    }
    
    /**
     * Keys are never handled; always returns false.
     */
    @Override
    public boolean handleKeyPress(Player player, MapDisplay.PlayerSession session, String key) {
        return false;
    }
    
    /**
     * Reflects the last value set by render or a handler; it is not reread from the session here.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Uses the current field value, so it can lag a session change until the next render.
     */
    public Color getSelectedColor() {
        return colors.get(selectedIndex);
    }
}
