package com.cysaro.freecarts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles custom cart models using ArmorStands with carved pumpkins and custom model data
 */
public class CartModelHandler {
    
    /**
     * Model stands are tracked in memory and also tagged in persistent data, so they can be found
     * again after the in-memory map is lost.
     */
    private final FreeCarts plugin;
    
    // Map of cart UUID to model ArmorStand UUID
    private final Map<UUID, UUID> cartModelStands;
    
    // Map of model ID to model data
    private final Map<String, CartModel> availableModels;
    
    // Folder holding the models configuration
    private final File modelsFolder;
    
    public CartModelHandler(FreeCarts plugin) {
        this.plugin = plugin;
        this.cartModelStands = new HashMap<>();
        this.availableModels = new HashMap<>();
        
        // Create models folder
        this.modelsFolder = new File(plugin.getDataFolder(), "models/carts");
        if (!modelsFolder.exists()) {
            modelsFolder.mkdirs();
        }
        
        // Load available models
        loadModels();
    }
    
    /**
     * Load all cart models from config
     */
    private void loadModels() {
        File modelsConfig = new File(modelsFolder, "models.yml");
        
        if (!modelsConfig.exists()) {
            // Defaults are written only when the file is absent. An existing file is read as it
            // is.
            createDefaultModelsConfig(modelsConfig);
        }
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(modelsConfig);
        
        // Load all configured models
        if (config.contains("models")) {
            // getKeys(false) takes only the direct children, so each child key is one model id.
            for (String modelId : config.getConfigurationSection("models").getKeys(false)) {
                String path = "models." + modelId;
                String name = config.getString(path + ".name", modelId);
                // A model without a custom-model-data entry gets 1.
                int customModelData = config.getInt(path + ".custom-model-data", 1);
                
                CartModel model = new CartModel(modelId, name, customModelData);
                availableModels.put(modelId, model);
            }
        }
    }
    
    /**
     * Reload all cart models from config
     */
    public void reloadModels() {
        // Empties the map and reads models.yml again, so models deleted from the file are gone.
        availableModels.clear();
        loadModels();
    }
    
    /**
     * Create default models configuration
     */
    private void createDefaultModelsConfig(File configFile) {
        YamlConfiguration config = new YamlConfiguration();
        
        // Add default models - simple cart variants
        config.set("models.simple_blue.name", "Simple Blue");
        config.set("models.simple_blue.custom-model-data", 11189801);
        
        config.set("models.simple_black.name", "Simple Black");
        config.set("models.simple_black.custom-model-data", 11189802);
        
        config.set("models.simple_green.name", "Simple Green");
        config.set("models.simple_green.custom-model-data", 11189803);
        
        config.set("models.simple_red.name", "Simple Red");
        config.set("models.simple_red.custom-model-data", 11189804);
        
        config.set("models.simple_yellow.name", "Simple Yellow");
        config.set("models.simple_yellow.custom-model-data", 11189805);
        
        config.set("models.simple_purple.name", "Simple Purple");
        config.set("models.simple_purple.custom-model-data", 11189806);
        
        // Hatchback variants
        config.set("models.hatchback_blue.name", "Hatchback Blue");
        config.set("models.hatchback_blue.custom-model-data", 11189807);
        
        config.set("models.hatchback_black.name", "Hatchback Black");
        config.set("models.hatchback_black.custom-model-data", 11189808);
        
        config.set("models.hatchback_green.name", "Hatchback Green");
        config.set("models.hatchback_green.custom-model-data", 11189809);
        
        config.set("models.hatchback_red.name", "Hatchback Red");
        config.set("models.hatchback_red.custom-model-data", 11189810);
        
        config.set("models.hatchback_yellow.name", "Hatchback Yellow");
        config.set("models.hatchback_yellow.custom-model-data", 11189811);
        
        config.set("models.hatchback_purple.name", "Hatchback Purple");
        config.set("models.hatchback_purple.custom-model-data", 11189812);
        
        try {
            config.save(configFile);
            plugin.getLogger().info("Created default cart models config");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create models config: " + e.getMessage());
        }
    }
    
    /**
     * Spawn a cart model on a minecart
     */
    public boolean spawnModel(Minecart cart, String modelId) {
        CartModel model = availableModels.get(modelId);
        if (model == null) {
            plugin.getLogger().warning("Model not found: " + modelId);
            return false;
        }
        
        // Remove existing model if present
        removeModel(cart.getUniqueId());
        
        Location cartLoc = cart.getLocation();
        
        // Create a copy of the cart location for the armor stand
        Location spawnLoc = cartLoc.clone();
        
        // Set yaw 90 degrees to the left (counterclockwise) relative to the cart
        float cartYaw = cartLoc.getYaw();
        // Adding 360 before the modulo keeps the result non-negative, because Java's % keeps the
        // sign of the left side. Yaw -170 gives (-260 + 360) % 360 = 100, and yaw 30 gives 300.
        spawnLoc.setYaw((cartYaw - 90 + 360) % 360);
        spawnLoc.setPitch(cartLoc.getPitch());
        
        // Spawn ArmorStand with the adjusted rotation
        ArmorStand modelStand = cartLoc.getWorld().spawn(spawnLoc, ArmorStand.class);
        
        // Explicitly set the rotation again
        modelStand.setRotation(spawnLoc.getYaw(), spawnLoc.getPitch());
        
        // Configure ArmorStand
        modelStand.setVisible(false);
        modelStand.setGravity(false);
        modelStand.setInvulnerable(true);
        // As a marker the stand has no usable hitbox, so it cannot be hit or clicked in place of
        // the cart.
        modelStand.setMarker(true);
        modelStand.setSilent(true);
        modelStand.setBasePlate(false);
        modelStand.setArms(false);
        modelStand.setSmall(true);
        
        // Equip with carved pumpkin with custom model data
        ItemStack modelItem = new ItemStack(Material.CARVED_PUMPKIN);
        ItemMeta meta = modelItem.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(model.customModelData);
            modelItem.setItemMeta(meta);
        }
        modelStand.getEquipment().setHelmet(modelItem);
        
        // Store model ID in ArmorStand
        NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model");
        NamespacedKey cartIdKey = new NamespacedKey(plugin, "cart_id");
        modelStand.getPersistentDataContainer().set(modelKey, PersistentDataType.STRING, modelId);
        modelStand.getPersistentDataContainer().set(cartIdKey, PersistentDataType.STRING, 
            cart.getUniqueId().toString());
        
        // Make cart the vehicle and mount it
        cart.addPassenger(modelStand);
        // Store the ArmorStand UUID for quick lookup
        cartModelStands.put(cart.getUniqueId(), modelStand.getUniqueId());
        
        // Store model ID on cart
        NamespacedKey cartModelKey = new NamespacedKey(plugin, "cart_model_id");
        // This key stays on the cart, so restoreModel can rebuild the model from it.
        cart.getPersistentDataContainer().set(cartModelKey, PersistentDataType.STRING, modelId);
        
        return true;
    }
    
    /**
     * Mount a player onto the model ArmorStand (so they sit on the visual model)
     */
    public boolean mountPlayer(Minecart cart, Player player) {
        // Returns true on every path. Which entity the player rides depends on whether a live
        // stand is cached.
        UUID standId = cartModelStands.get(cart.getUniqueId());
        
        // If no model, just mount directly
        if (standId == null) {
            cart.addPassenger(player);
            return true;
        }
        
        ArmorStand modelStand = (ArmorStand) Bukkit.getEntity(standId);
        if (modelStand != null && modelStand.isValid()) {
            // Mount player on the model ArmorStand so they sit on the visual model
            modelStand.addPassenger(player);
            return true;
        }
        
        // Fallback: mount directly on cart
        cart.addPassenger(player);
        return true;
    }
    
    /**
     * Check if cart has a model
     */
    public boolean hasModel(UUID cartId) {
        return cartModelStands.containsKey(cartId);
    }
    
    /**
     * Get model ArmorStand for cart
     */
    public ArmorStand getModelStand(UUID cartId) {
        UUID standId = cartModelStands.get(cartId);
        if (standId == null) return null;
        
        Entity entity = Bukkit.getEntity(standId);
        if (entity instanceof ArmorStand) {
            return (ArmorStand) entity;
        }
        return null;
    }
    
    /**
     * Update cached ArmorStand UUID for a cart
     */
    public void updateStandCache(UUID cartId, UUID standId) {
        cartModelStands.put(cartId, standId);
    }
    
    /**
     * Remove model from cart
     */
    public void removeModel(UUID cartId) {
        // The cache entry is removed first, so it is dropped even when no stand can be found.
        UUID standId = cartModelStands.remove(cartId);
        
        ArmorStand stand = null;
        if (standId != null) {
            Entity entity = Bukkit.getEntity(standId);
            if (entity instanceof ArmorStand) {
                stand = (ArmorStand) entity;
            }
        }
        
        // Also try to find by scanning cart passengers (in case cache was lost)
        if (stand == null || !stand.isValid()) {
            Minecart cart = findCartById(cartId);
            if (cart != null) {
                for (Entity passenger : new ArrayList<>(cart.getPassengers())) {
                    if (passenger instanceof ArmorStand) {
                        ArmorStand armorStand = (ArmorStand) passenger;
                        NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model");
                        if (armorStand.getPersistentDataContainer().has(modelKey, PersistentDataType.STRING)) {
                            stand = armorStand;
                            break;
                        }
                    }
                }
            }
        }
        
        if (stand != null && stand.isValid()) {
            // If the ArmorStand has passengers (players mounted on it), remove them first
            for (Entity passenger : new ArrayList<>(stand.getPassengers())) {
                stand.removePassenger(passenger);
                // Re-mount them to the cart for normal function
                if (passenger instanceof Player) {
                    Minecart cart = findCartById(cartId);
                    if (cart != null) {
                        cart.addPassenger(passenger);
                    }
                }
            }
            
            // Now remove the ArmorStand
            stand.remove();
        }
        
        // The model ID stored on the cart is left in place
    }
    
    /**
     * Get model ID for cart
     */
    public String getModelId(Minecart cart) {
        NamespacedKey key = new NamespacedKey(plugin, "cart_model_id");
        if (cart.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            return cart.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        }
        return null;
    }
    
    /**
     * Get custom model data for a model ID
     */
    public Integer getModelCustomData(String modelId) {
        CartModel model = availableModels.get(modelId);
        // The return type is Integer so that an unknown id can give null.
        return model != null ? model.customModelData : null;
    }
    
    /**
     * Get available model by ID
     */
    public CartModel getModel(String modelId) {
        return availableModels.get(modelId);
    }
    
    /**
     * Get all available models
     */
    public Map<String, CartModel> getAvailableModels() {
        // Callers get a copy of the map, so adding or removing entries does not affect the loaded
        // models.
        return new HashMap<>(availableModels);
    }
    
    /**
     * Restore the model on a cart from its stored model ID
     */
    public void restoreModel(Minecart cart) {
        // Reuses a tagged stand already riding the cart. A new one is spawned only when none is
        // found.
        String modelId = getModelId(cart);
        if (modelId == null) return;
        
        // Look for existing ARMOR STAND in cart passengers (not Player)
        ArmorStand existingStand = null;
        for (Entity passenger : cart.getPassengers()) {
            if (passenger instanceof ArmorStand) {
                ArmorStand stand = (ArmorStand) passenger;
                NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model");
                if (stand.getPersistentDataContainer().has(modelKey, PersistentDataType.STRING)) {
                    existingStand = stand;
                    break;
                }
            }
        }
        
        if (existingStand != null) {
            // Existing ArmorStand found
            UUID standId = existingStand.getUniqueId();
            cartModelStands.put(cart.getUniqueId(), standId);
            
            // Ensure it's properly configured
            existingStand.setVisible(false);
            existingStand.setGravity(false);
            existingStand.setInvulnerable(true);
            existingStand.setMarker(true);
            existingStand.setSilent(true);
            existingStand.setBasePlate(false);
            existingStand.setSmall(true);
            
            // Recalculate and set proper yaw (cart yaw - 90 degrees)
            Location cartLoc = cart.getLocation();
            // Same formula as spawnModel. Both must stay in sync, or reused and new stands face
            // different ways.
            float correctYaw = (cartLoc.getYaw() - 90 + 360) % 360;
            existingStand.setRotation(correctYaw, cartLoc.getPitch());
        } else {
            // No ArmorStand found, spawn a new one
            spawnModel(cart, modelId);
        }
    }
    
    /**
     * Find cart by UUID
     */
    private Minecart findCartById(UUID cartId) {
        // Same full world scan as in CartLoreHandler, so the cost grows with the number of loaded
        // entities.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    Minecart cart = (Minecart) entity;
                    if (cart.getUniqueId().equals(cartId)) {
                        return cart;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Clean up all models
     */
    public void cleanup() {
        // Only the maps are cleared. Stands in the world stay and are linked again by
        // restoreModel.
        cartModelStands.clear();
        availableModels.clear();
    }
    
    /**
     * Cart model data class
     */
    public static class CartModel {
        /**
         * Fields are final, so instances shared through getModel and getAvailableModels cannot be
         * changed.
         */
        public final String id;
        public final String name;
        public final int customModelData;
        
        public CartModel(String id, String name, int customModelData) {
            this.id = id;
            this.name = name;
            this.customModelData = customModelData;
        }
    }
}
