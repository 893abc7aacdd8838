/*
 * Shows a carousel of paint colors limited to those the player has unlocked for the cart's current
 * model. Clicking or scrolling moves the selection and repaints the linked minecart's model. The
 * color list comes from a static map filled from models/carts/paint_colors.yml, with six built-in
 * colors used when that map is empty. Session keys carry the shared state: "current_model_id"
 * gives the base model and thus which colors count as owned, and "paint_index" holds the position
 * in the owned list. "selected_model_id" receives the base model name joined to the chosen color
 * with an underscore. The input handlers update the index and call updateCartModel, which removes
 * the old model and schedules the new one to spawn.
 */
package com.cysaro.freecarts.mapdisplay.widgets;

import com.cysaro.freecarts.mapdisplay.MapDisplay;
import com.cysaro.freecarts.mapdisplay.MapLayer;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MinecraftFont;

/**
 * Paint picker layer - allows player to select paint colors for cart models
 * Shows sprites of owned colors only
 */
@SuppressWarnings("unused")
public class PaintPickerLayer extends MapLayer {
    
    /**
     * y is the top row of the swatch strip, and the swatches are centered on column 64.
     */
    private final int x, y;
    /**
     * Side of each square swatch in pixels; slots are spaced colorSize + 2 apart.
     */
    private final int colorSize;
    /**
     * The minecart whose model updateCartModel replaces; if no loaded minecart has this UUID, only
     * the session is updated.
     */
    private final UUID cartId;
    /**
     * The map keeps insertion order, so the owned-color list built from its keys, and therefore
     * every paint_index, follows the order in which colors were added.
     */
    private final Map<String, Color> colorMap;
    /**
     * An index into the owned-color list as computed at the time, not into colorMap, so the same
     * number can name a different color once the player's unlocks change.
     */
    private int selectedIndex;
    
    // Custom paint colors loaded from paint_colors.yml
    private static final Map<String, Color> CUSTOM_COLORS = new HashMap<>();
    /**
     * Set only after a load that reaches the end without an exception; a failed load, or one
     * skipped because the plugin was absent, is retried the next time a layer is constructed.
     */
    private static boolean customColorsLoaded = false;
    
    /**
     * The fallback colors are used only when CUSTOM_COLORS is empty, whether because loading
     * failed or the file defined no valid colors; the two sources are never merged.
     */
    public PaintPickerLayer(int x, int y, int colorSize, UUID cartId) {
        this.x = x;
        this.y = y;
        this.colorSize = colorSize;
        this.cartId = cartId;
        this.colorMap = new LinkedHashMap<>();
        this.selectedIndex = 0;
        
        // Load custom colors first
        loadCustomColors();
        
        // Add all loaded custom colors
        if (!CUSTOM_COLORS.isEmpty()) {
            for (Map.Entry<String, Color> entry : CUSTOM_COLORS.entrySet()) {
                addColor(entry.getKey(), entry.getValue());
            }
        } else {
            // Fallback to default colors if config not loaded
            addColor("blue", new Color(30, 144, 255));       // Blue
            addColor("black", new Color(40, 40, 40));        // Black
            addColor("green", new Color(34, 139, 34));       // Green
            addColor("red", new Color(220, 20, 60));         // Red
            addColor("yellow", new Color(255, 215, 0));      // Yellow
            addColor("purple", new Color(138, 43, 226));     // Purple
        }
    }
    
    /**
     * A repeated name replaces the earlier color but keeps its original position in the order.
     */
    private void addColor(String name, Color color) {
        colorMap.put(name, color);
    }
    
    /**
     * The owned list is rebuilt on every call, so unlocks granted elsewhere appear on the next
     * redraw.
     */
    @Override
    public void render(MapCanvas canvas, Player player, MapDisplay.PlayerSession session) {
        // Get only owned colors
        List<String> ownedColors = getOwnedColors(player, session);
        
        // With nothing owned, this draws a two-line hint in palette color 119 and returns before
        // touching any session key.
        if (ownedColors.isEmpty()) {
            // No owned colors - show message
            String noColorsMsg = "No colors owned!";
            // Centers by an estimate of three pixels per character rather than by measured glyph
            // widths: the 16-character message starts at column 64 - 48 = 16.
            int textX = 64 - (noColorsMsg.length() * 3);
            int textY = 50;
            
            MapFont.CharacterSprite[] sprites = new MapFont.CharacterSprite[noColorsMsg.length()];
            for (int i = 0; i < noColorsMsg.length(); i++) {
                sprites[i] = MinecraftFont.Font.getChar(noColorsMsg.charAt(i));
            }
            
            int currentX = textX;
            for (MapFont.CharacterSprite sprite : sprites) {
                if (sprite != null) {
                    for (int py = 0; py < sprite.getHeight(); py++) {
                        for (int px = 0; px < sprite.getWidth(); px++) {
                            if (sprite.get(py, px)) {
                                int screenX = currentX + px;
                                int screenY = textY + py;
                                if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                    canvas.setPixel(screenX, screenY, (byte)119);
                                }
                            }
                        }
                    }
                    currentX += sprite.getWidth() + 1;
                }
            }
            
            String instruction = "Use /freecart variant";
            // This line assumes two pixels per character, so the 21 characters start at column 64
            // - 42 = 22.
            int instrX = 64 - (instruction.length() * 2);
            int instrY = 70;
            
            MapFont.CharacterSprite[] instrSprites = new MapFont.CharacterSprite[instruction.length()];
            for (int i = 0; i < instruction.length(); i++) {
                instrSprites[i] = MinecraftFont.Font.getChar(instruction.charAt(i));
            }
            
            currentX = instrX;
            for (MapFont.CharacterSprite sprite : instrSprites) {
                if (sprite != null) {
                    for (int py = 0; py < sprite.getHeight(); py++) {
                        for (int px = 0; px < sprite.getWidth(); px++) {
                            if (sprite.get(py, px)) {
                                int screenX = currentX + px;
                                int screenY = instrY + py;
                                if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                    canvas.setPixel(screenX, screenY, (byte)119);
                                }
                            }
                        }
                    }
                    currentX += sprite.getWidth() + 1;
                }
            }
            return;
        }
        
        // Load saved selected index from session (validate it's within owned colors)
        Integer sessionIndex = (Integer) session.get("paint_index");
        // A stored index is kept only if it still fits the owned list. Otherwise the selection
        // resets to the first owned color and 0 is written back, so the handlers and the next
        // render agree.
        if (sessionIndex != null && sessionIndex >= 0 && sessionIndex < ownedColors.size()) {
            selectedIndex = sessionIndex;
        } else {
            selectedIndex = 0;
            session.set("paint_index", 0);
        }
        
        int centerX = 64;
        int centerY = y;
        
        // Show carousel of owned colors (wrap around)
        int visibleRange = ownedColors.size() == 1 ? 0 : (ownedColors.size() == 2 ? 1 : 2);
        
        // visibleRange limits how many neighbours are drawn: one owned color gives only the center
        // slot, and two give three slots with the other color on both sides. Three or more owned
        // colors give five slots.
        for (int i = -visibleRange; i <= visibleRange; i++) {
            int index = selectedIndex + i;
            
            // Wrap around
            if (index < 0) {
                index = ownedColors.size() + index;
            } else if (index >= ownedColors.size()) {
                index = index - ownedColors.size();
            }
            
            String colorName = ownedColors.get(index);
            Color color = colorMap.get(colorName);
            
            // Owned names come from colorMap's own keys, so this lookup normally finds a color;
            // the check only skips the slot otherwise.
            if (color != null) {
                byte mapColor = MapPalette.matchColor(color);
                
                // Slot 0 is centered on column 64; with colorSize 10 it spans columns 59 to 68,
                // and slot 1 starts at 71.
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
                    // The border uses palette index 0. The top and bottom rows run from -1 to
                    // colorSize to include the corners, while the side columns span only the
                    // swatch rows.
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
                    
                    // Update session with the selected model ID
                    // Extract base model name (remove any existing color suffix)
                    String currentModelId = (String) session.get("current_model_id");
                    // Writing "selected_model_id" during render keeps it in step with the center
                    // swatch even when no click has happened, for example right after the index
                    // was reset above.
                    String baseModelName = getBaseModelName(currentModelId);
                    String newModelId = baseModelName + "_" + colorName;
                    session.set("selected_model_id", newModelId);
                }
            }
        }
        
        // Draw color name
        String selectedColorName = ownedColors.get(selectedIndex);
        // selectedIndex is in range here because it was validated against this same list above;
        // capitalizeFirst only raises the first letter, so "red" shows as "Red".
        String displayName = capitalizeFirst(selectedColorName);
        // The name starts at fixed column 82, row 33, in the selected color; glyphs missing from
        // the font are skipped and add no width.
        int textX = 82;
        int textY = 33;
        
        MapFont.CharacterSprite[] sprites = new MapFont.CharacterSprite[displayName.length()];
        for (int i = 0; i < displayName.length(); i++) {
            sprites[i] = MinecraftFont.Font.getChar(displayName.charAt(i));
        }
        
        int currentX = textX;
        Color selectedColor = colorMap.get(selectedColorName);
        for (MapFont.CharacterSprite sprite : sprites) {
            if (sprite != null) {
                for (int py = 0; py < sprite.getHeight(); py++) {
                    for (int px = 0; px < sprite.getWidth(); px++) {
                        if (sprite.get(py, px)) {
                            int screenX = currentX + px;
                            int screenY = textY + py;
                            if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                canvas.setPixel(screenX, screenY, MapPalette.matchColor(selectedColor));
                            }
                        }
                    }
                }
                currentX += sprite.getWidth() + 1;
            }
        }
        
        // Show model name preview
        String currentModelId = (String) session.get("current_model_id");
        // The preview is the model id the current selection would produce. For current model
        // "sedan_blue", with "blue" in colorMap and "red" selected, it reads "sedan_red", drawn
        // centered in palette color 119.
        String baseModelName = getBaseModelName(currentModelId);
        String previewText = baseModelName + "_" + selectedColorName;
        int previewY = 75;
        
        MapFont.CharacterSprite[] previewSprites = new MapFont.CharacterSprite[previewText.length()];
        int totalWidth = 0;
        for (int i = 0; i < previewText.length(); i++) {
            previewSprites[i] = MinecraftFont.Font.getChar(previewText.charAt(i));
            if (previewSprites[i] != null) {
                totalWidth += previewSprites[i].getWidth() + 1;
            }
        }
        
        // The centering uses totalWidth, which counts one spacing pixel after every glyph,
        // including the last.
        int previewX = centerX - (totalWidth / 2);
        
        for (MapFont.CharacterSprite sprite : previewSprites) {
            if (sprite != null) {
                for (int py = 0; py < sprite.getHeight(); py++) {
                    for (int px = 0; px < sprite.getWidth(); px++) {
                        if (sprite.get(py, px)) {
                            int screenX = previewX + px;
                            int screenY = previewY + py;
                            if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                canvas.setPixel(screenX, screenY, (byte)119);
                            }
                        }
                    }
                }
                previewX += sprite.getWidth() + 1;
            }
        }
        
        // Show number of owned colors
        if (ownedColors.size() > 1) {
            // The counter appears only with two or more owned colors and is one-based, so index 1
            // of 4 reads "2/4", drawn in palette color 34.
            String counter = (selectedIndex + 1) + "/" + ownedColors.size();
            int counterY = 90;
            
            MapFont.CharacterSprite[] counterSprites = new MapFont.CharacterSprite[counter.length()];
            int counterWidth = 0;
            for (int i = 0; i < counter.length(); i++) {
                counterSprites[i] = MinecraftFont.Font.getChar(counter.charAt(i));
                if (counterSprites[i] != null) {
                    counterWidth += counterSprites[i].getWidth() + 1;
                }
            }
            
            int counterX = centerX - (counterWidth / 2);
            
            for (MapFont.CharacterSprite sprite : counterSprites) {
                if (sprite != null) {
                    for (int py = 0; py < sprite.getHeight(); py++) {
                        for (int px = 0; px < sprite.getWidth(); px++) {
                            if (sprite.get(py, px)) {
                                int screenX = counterX + px;
                                int screenY = counterY + py;
                                if (screenX >= 0 && screenX < 128 && screenY >= 0 && screenY < 128) {
                                    canvas.setPixel(screenX, screenY, (byte)34);
                                }
                            }
                        }
                    }
                    counterX += sprite.getWidth() + 1;
                }
            }
        }
    }
    
    /**
     * Get list of colors the player owns
     */
    private List<String> getOwnedColors(Player player, MapDisplay.PlayerSession session) {
        // The result follows colorMap's insertion order. It is empty when the session has no
        // "current_model_id", when the plugin named FreeCarts is absent or not a FreeCarts
        // instance, or when it has no paint ownership handler.
        List<String> ownedColors = new ArrayList<>();
        
        // Get current model ID to determine which colors are available for this model
        String currentModelId = (String) session.get("current_model_id");
        if (currentModelId == null) {
            return ownedColors; // No model, no colors
        }
        
        // Ownership is checked per player UUID, base model name and color name, so the color
        // suffix of the current model id does not affect which colors count as owned.
        String baseModelName = getBaseModelName(currentModelId);
        
        // Get FreeCarts plugin
        org.bukkit.plugin.Plugin plugin = org.bukkit.Bukkit.getPluginManager().getPlugin("FreeCarts");
        if (!(plugin instanceof com.cysaro.freecarts.FreeCarts)) {
            return ownedColors;
        }
        
        com.cysaro.freecarts.PaintOwnershipHandler paintHandler = 
            ((com.cysaro.freecarts.FreeCarts) plugin).getPaintOwnershipHandler();
        
        if (paintHandler == null) {
            return ownedColors;
        }
        
        // Check which colors the player has unlocked for this model
        for (String colorName : colorMap.keySet()) {
            if (paintHandler.hasColorUnlocked(player.getUniqueId(), baseModelName, colorName)) {
                ownedColors.add(colorName);
            }
        }
        
        return ownedColors;
    }
    
    /**
     * Load custom colors from paint_colors.yml
     */
    private void loadCustomColors() {
        // Returns at once after a successful earlier load, so later edits to the file are not
        // picked up by newly constructed layers.
        if (customColorsLoaded) return;
        
        org.bukkit.plugin.Plugin plugin = org.bukkit.Bukkit.getPluginManager().getPlugin("FreeCarts");
        if (plugin == null) return;
        
        File colorsFile = new File(plugin.getDataFolder(), "models/carts/paint_colors.yml");
        // saveResource with replace set to false copies the bundled default only when the file is
        // absent, so an existing file's contents are kept.
        if (!colorsFile.exists()) {
            plugin.saveResource("models/carts/paint_colors.yml", false);
        }
        
        try {
            org.bukkit.configuration.file.YamlConfiguration config = 
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(colorsFile);
            
            if (config.contains("colors")) {
                // Each direct child of "colors" is one paint keyed by its name, with its value
                // under "hex" parsed by Color.decode; for example, "#1E90FF" becomes 30, 144, 255.
                // Entries without a hex value are skipped silently.
                for (String colorName : config.getConfigurationSection("colors").getKeys(false)) {
                    String hexColor = config.getString("colors." + colorName + ".hex");
                    if (hexColor != null) {
                        try {
                            Color color = Color.decode(hexColor);
                            CUSTOM_COLORS.put(colorName, color);
                        } catch (NumberFormatException e) {
                            // An unparseable value is logged and skipped without stopping the rest
                            // of the file.
                            plugin.getLogger().warning("Invalid hex color for " + colorName + ": " + hexColor);
                        }
                    }
                }
            }
            
            // The flag is set even when no colors were found, so an empty section leaves
            // CUSTOM_COLORS empty and every layer falls back to the built-in six without rereading
            // the file.
            customColorsLoaded = true;
            plugin.getLogger().info("Loaded " + CUSTOM_COLORS.size() + " custom paint colors");
        } catch (Exception e) {
            // Any other failure is logged and leaves the flag false, so loading is tried again on
            // the next construction.
            plugin.getLogger().severe("Failed to load paint colors: " + e.getMessage());
        }
    }
    
    /**
     * Extract base model name by removing color suffix
     */
    private String getBaseModelName(String modelId) {
        // Strips the first "_" + name suffix found while walking colorMap keys in order, so
        // "sedan_red" becomes "sedan" when "red" is a key. An id with no such suffix comes back
        // unchanged, and a null id becomes "unknown".
        if (modelId == null) return "unknown";
        
        // Try to find and remove any color suffix
        for (String colorName : colorMap.keySet()) {
            if (modelId.endsWith("_" + colorName)) {
                return modelId.substring(0, modelId.length() - colorName.length() - 1);
            }
        }
        
        return modelId;
    }
    
    /**
     * Leaves null and empty strings unchanged; otherwise uppercases only the first character.
     */
    private String capitalizeFirst(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    /**
     * Right click moves forward and any other click backward, wrapping within the freshly fetched
     * owned list. When nothing is owned it returns false and changes nothing. The index is saved
     * to "paint_index" before the model swap and markDirty, so the redraw shows the same position.
     */
    @Override
    public boolean handleClick(Player player, MapDisplay.PlayerSession session, int clickX, int clickY, boolean rightClick) {
        List<String> ownedColors = getOwnedColors(player, session);
        
        if (ownedColors.isEmpty()) {
            return false; // No owned colors to select
        }
        
        // Click to cycle through owned colors
        if (rightClick) {
            // Taking the modulo of the current list size also brings an index left over from a
            // longer list back into range.
            selectedIndex = (selectedIndex + 1) % ownedColors.size();
        } else {
            selectedIndex = (selectedIndex - 1 + ownedColors.size()) % ownedColors.size();
        }
        session.set("paint_index", selectedIndex);
        
        // Update cart model
        updateCartModel(player, session, ownedColors);
        
        markDirty();
        return true;
    }
    
    /**
     * A positive direction moves forward, while zero or negative moves backward, with the same
     * save and model swap as handleClick.
     */
    @Override
    public boolean handleScroll(Player player, MapDisplay.PlayerSession session, int direction) {
        List<String> ownedColors = getOwnedColors(player, session);
        
        if (ownedColors.isEmpty()) {
            return false; // No owned colors to select
        }
        
        if (direction > 0) {
            selectedIndex = (selectedIndex + 1) % ownedColors.size();
        } else {
            selectedIndex = (selectedIndex - 1 + ownedColors.size()) % ownedColors.size();
        }
        session.set("paint_index", selectedIndex);
        
        // Update cart model
        updateCartModel(player, session, ownedColors);
        
        markDirty();
        return true;
    }
    
    /**
     * Update the cart's model when paint color changes
     */
    private void updateCartModel(Player player, MapDisplay.PlayerSession session, List<String> ownedColors) {
        // Builds the model id from the base name, an underscore and the selected color, and stores
        // it as "selected_model_id" even when the cart cannot be found. selectedIndex must lie
        // within ownedColors, which both callers ensure by reducing it modulo the list size.
        if (ownedColors.isEmpty()) return;
        
        String currentModelId = (String) session.get("current_model_id");
        if (currentModelId == null) return;
        
        String baseModelName = getBaseModelName(currentModelId);
        String selectedColorName = ownedColors.get(selectedIndex);
        String newModelId = baseModelName + "_" + selectedColorName;
        
        // Update session
        session.set("selected_model_id", newModelId);
        
        // Get cart and respawn model
        org.bukkit.plugin.Plugin plugin = org.bukkit.Bukkit.getPluginManager().getPlugin("FreeCarts");
        if (plugin instanceof com.cysaro.freecarts.FreeCarts) {
            com.cysaro.freecarts.CartModelHandler modelHandler = 
                ((com.cysaro.freecarts.FreeCarts) plugin).getCartModelHandler();
            
            // Scans every entity in every loaded world and stops at the first minecart matching
            // cartId. The old model is removed immediately, while spawnModel runs in a task the
            // scheduler runs on the main thread on a later tick. The pling sound plays only when a
            // cart was found.
            if (modelHandler != null) {
                // Find the cart
                for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
                    for (org.bukkit.entity.Entity entity : world.getEntities()) {
                        if (entity instanceof org.bukkit.entity.Minecart && 
                            entity.getUniqueId().equals(cartId)) {
                            
                            // Remove old model and spawn new one
                            modelHandler.removeModel(cartId);
                            org.bukkit.entity.Minecart cart = (org.bukkit.entity.Minecart) entity;
                            
                            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                                modelHandler.spawnModel(cart, newModelId);
                            });
                            
                            // Play sound
                            player.playSound(player.getLocation(), 
                                org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 2.0f);
                            
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Keys are never handled, so this always returns false.
     */
    @Override
    public boolean handleKeyPress(Player player, MapDisplay.PlayerSession session, String key) {
        return false;
    }
    
    /**
     * The position in the owned list as last set by render or a handler.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Recomputes the owned list and returns null when nothing is owned or the stored index no
     * longer fits it; otherwise it returns the name at that index.
     */
    public String getSelectedColorName(Player player, MapDisplay.PlayerSession session) {
        List<String> ownedColors = getOwnedColors(player, session);
        if (ownedColors.isEmpty() || selectedIndex >= ownedColors.size()) {
            return null;
        }
        return ownedColors.get(selectedIndex);
    }
}
