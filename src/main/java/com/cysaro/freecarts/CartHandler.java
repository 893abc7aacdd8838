package com.cysaro.freecarts;

import com.cysaro.freecarts.util.GeyserUtil;
import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class CartHandler implements Listener {

    private final FreeCarts plugin;
    /**
     * Cache of known freecart UUIDs. It can hold carts that are not loaded and is refilled from
     * PDC flags.
     */
    private final Set<UUID> freecarts;
    private final Map<UUID, PlayerMovement> playerMovements;
    private BukkitTask movementTask;

    // Configuration values
    private double baseSpeed;
    private double reverseMultiplier;
    private double strafeMultiplier;
    private double friction;
    private double maxSpeed;
    private double searchRadius;
    private int movementTimeout;
    private Material displayBlock;
    private double stepHeight;
    private FuelHandler fuelHandler;
    private OwnershipHandler ownershipHandler;
    /**
     * Maps a player UUID to the last warning time in ms. cleanupOrphanedData prunes entries older
     * than 10 minutes.
     */
    private final Map<UUID, Long> nitroWarningCooldowns;
    /**
     * Last heading per cart, used when the cart is too slow for its velocity to give a direction.
     */
    private final Map<UUID, Float> lastKnownYaw = new java.util.concurrent.ConcurrentHashMap<>();

    // Track last world save time for each cart to reduce chunk data saves.
    private final Map<UUID, Long> lastChunkSave = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Config is loaded before the task starts, so the first tick sees configured values.
     */
    public CartHandler(FreeCarts plugin) {
        this.plugin = plugin;
        this.freecarts = new HashSet<>();
        this.playerMovements = new java.util.HashMap<>();
        this.nitroWarningCooldowns = new java.util.HashMap<>();
        loadConfig();
        startMovementTask();
    }

    // Public accessors for nitro warning cooldowns
    public Long getNitroWarningCooldown(UUID player) {
        return nitroWarningCooldowns.get(player);
    }

    public void putNitroWarningCooldown(UUID player, long time) {
        nitroWarningCooldowns.put(player, time);
    }

    public PlayerMovement getOrCreateMovement(UUID uuid) {
        // Each entry captures movementTimeout when created, so a later reload does not change
        // existing entries.
        return playerMovements.computeIfAbsent(uuid, k -> new PlayerMovement(movementTimeout));
    }

    public void loadConfig() {
        baseSpeed = plugin.getConfig().getDouble("freecarts.speed.base", 0.3);
        reverseMultiplier = plugin.getConfig().getDouble("freecarts.speed.reverse-multiplier", 0.7);
        strafeMultiplier = plugin.getConfig().getDouble("freecarts.speed.strafe-multiplier", 0.8);
        friction = plugin.getConfig().getDouble("freecarts.physics.friction", 0.9);
        maxSpeed = plugin.getConfig().getDouble("freecarts.speed.max-speed", 2.0);
        stepHeight = plugin.getConfig().getDouble("freecarts.physics.step-height", 0.5);
        searchRadius = plugin.getConfig().getDouble("freecarts.interaction.search-radius", 3.0);
        movementTimeout = plugin.getConfig().getInt("freecarts.interaction.movement-timeout", 100);

        String displayBlockName = plugin.getConfig().getString("freecarts.appearance.display-block", "NONE");
        // "NONE" in any case means the vanilla look. An unknown material logs a warning and falls
        // back to the same look.
        if (displayBlockName.equalsIgnoreCase("NONE")) {
            displayBlock = null; // Vanilla minecart look
        } else {
            try {
                // The name is upper-cased first, so "oak_planks" and "OAK_PLANKS" both resolve.
                displayBlock = Material.valueOf(displayBlockName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning(
                        "Invalid display block '" + displayBlockName + "', using vanilla look");
                displayBlock = null;
            }
        }
    }

    /**
     * Get display info text.
     */
    public String getDisplayInfo() {
        if (displayBlock != null) {
            return "&7(Display: " + displayBlock.name() + ")";
        } else {
            return "&7(Display: Vanilla)";
        }
    }

    /**
     * Only stored values change here. Existing carts keep their max speed until the movement task
     * or a chunk load sets it again.
     */
    public void reloadConfig() {
        loadConfig();
    }

    public void setFuelHandler(FuelHandler fuelHandler) {
        this.fuelHandler = fuelHandler;
    }

    public boolean isFreecartPublic(Minecart cart) {
        return isFreecart(cart);
    }

    // Spawn a freecart in front of the player with the given display block
    public boolean spawnFreecart(Player player, Material displayBlockType) {

        // Check ownership limit
        if (ownershipHandler != null && !ownershipHandler.canOwnMoreCarts(player.getUniqueId())) {
            // The limit itself lives in OwnershipHandler. The config value here only fills the
            // message and defaults to 5.
            int maxCarts = plugin.getConfig().getInt("freecarts.ownership.max-carts-per-player", 5);
            player.sendMessage(plugin.getMessage("max-carts-reached", "max", String.valueOf(maxCarts)));
            return false;
        }

        org.bukkit.Location loc = player.getLocation();
        org.bukkit.util.Vector direction = player.getLocation().getDirection().normalize();
        // Two blocks ahead along the look direction. getLocation returns a new Location, so this
        // does not move the player.
        loc.add(direction.multiply(2));
        // Y becomes the top of the highest block at that X/Z plus one, so the cart lands on the
        // surface even below ground: a highest block of 70 gives Y 71.
        loc.setY(loc.getWorld().getHighestBlockYAt(loc) + 1);

        Minecart cart = player.getWorld().spawn(loc, Minecart.class);
        setupFreecart(cart, displayBlockType);

        freecarts.add(cart.getUniqueId());
        if (ownershipHandler != null) {
            ownershipHandler.setOwner(cart.getUniqueId(), player.getUniqueId());
        }
        player.sendMessage(plugin.getMessage("cart-created"));
        return true;
    }

    // Overload using the default display block
    public boolean spawnFreecart(Player player) {
        return spawnFreecart(player, this.displayBlock);
    }

    // Place a cart using the data of the item in the player's main hand
    public void placeFreecart(Player player, Location location, Material displayBlockType, String cartName) {
        // Delegate to placeFreecartInternal without source item
        placeFreecartInternal(player, location, null);
    }

    // Method for placing cart from existing item (preserves all data)
    public void placeFreecartFromItem(Player player, Location location, ItemStack cartItem) {
        placeFreecartInternal(player, location, cartItem);
    }

    // Internal method that handles both cases
    private void placeFreecartInternal(Player player, Location location, ItemStack sourceItem) {
        // Check ownership limit
        if (ownershipHandler != null && !ownershipHandler.canOwnMoreCarts(player.getUniqueId())) {
            int maxCarts = plugin.getConfig().getInt("freecarts.ownership.max-carts-per-player", 5);
            player.sendMessage(plugin.getMessage("max-carts-reached", "max", String.valueOf(maxCarts)));
            return;
        }

        // Cloned so the caller's Location is not changed.
        Location spawnLoc = location.clone();
        // Without a source item, data is read from the main-hand item. An item without meta gives
        // a cart with all defaults, owned by the placing player.
        Minecart cart = player.getWorld().spawn(spawnLoc, Minecart.class);

        // Determine item source: use provided item or player's main hand
        ItemStack dataSource = sourceItem != null ? sourceItem : player.getInventory().getItemInMainHand();

        // Initialize default values
        Material displayBlockType = null;
        String cartName = null;
        int colorIndex = 0;
        // Missing fuel or health keys mean a full cart, using the configured maximums (100 by
        // default).
        int fuelLevel = plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100);
        int healthLevel = plugin.getConfig().getInt("freecarts.health.max-health", 100);
        UUID savedOwner = null;
        Set<UUID> authorizedPlayers = new HashSet<>();
        String upgradeData = null;
        String savedModelName = null;
        String customLore = null;

        // Extract all data from the item (always preserved)
        if (dataSource != null && dataSource.hasItemMeta()) {
            ItemMeta meta = dataSource.getItemMeta();

            // Read display block data
            NamespacedKey displayKey = new NamespacedKey(plugin, "display_block");
            if (meta.getPersistentDataContainer().has(displayKey, PersistentDataType.STRING)) {
                String blockName = meta.getPersistentDataContainer()
                        .get(displayKey, PersistentDataType.STRING);
                // An unknown material name is ignored, leaving no display block.
                try {
                    displayBlockType = Material.valueOf(blockName);
                } catch (IllegalArgumentException e) {
                }
            }

            NamespacedKey colorKey = new NamespacedKey(plugin, "name_color_index");
            if (meta.getPersistentDataContainer().has(colorKey, PersistentDataType.INTEGER)) {
                Integer idx = meta.getPersistentDataContainer().get(colorKey, PersistentDataType.INTEGER);
                if (idx != null)
                    colorIndex = idx;
            }

            NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
            if (meta.getPersistentDataContainer().has(nameKey, PersistentDataType.STRING)) {
                cartName = meta.getPersistentDataContainer().get(nameKey, PersistentDataType.STRING);
            }

            // Read fuel level
            NamespacedKey fuelKey = new NamespacedKey(plugin, "fuel_level");
            if (meta.getPersistentDataContainer().has(fuelKey, PersistentDataType.INTEGER)) {
                Integer fuel = meta.getPersistentDataContainer().get(fuelKey, PersistentDataType.INTEGER);
                if (fuel != null)
                    fuelLevel = fuel;
            }

            // Read cart health
            NamespacedKey healthKey = new NamespacedKey(plugin, "cart_health");
            if (meta.getPersistentDataContainer().has(healthKey, PersistentDataType.INTEGER)) {
                Integer health = meta.getPersistentDataContainer().get(healthKey, PersistentDataType.INTEGER);
                if (health != null)
                    healthLevel = health;
            }

            // Read owner data
            NamespacedKey ownerKey = new NamespacedKey(plugin, "owner");
            if (meta.getPersistentDataContainer().has(ownerKey, PersistentDataType.STRING)) {
                String ownerStr = meta.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (ownerStr != null) {
                    try {
                        savedOwner = UUID.fromString(ownerStr);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }

            // Read authorized players
            NamespacedKey authKey = new NamespacedKey(plugin, "authorized");
            if (meta.getPersistentDataContainer().has(authKey, PersistentDataType.STRING)) {
                String authStr = meta.getPersistentDataContainer().get(authKey, PersistentDataType.STRING);
                if (authStr != null && !authStr.isEmpty()) {
                    // Authorized players are a comma-joined UUID list, as written by
                    // createFreecartItem. Entries that fail to parse are skipped and the rest
                    // kept.
                    String[] authArray = authStr.split(",");
                    for (String uuidStr : authArray) {
                        try {
                            authorizedPlayers.add(UUID.fromString(uuidStr.trim()));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }

            // Read upgrade data
            NamespacedKey upgradesKey = new NamespacedKey(plugin, "upgrades");
            if (meta.getPersistentDataContainer().has(upgradesKey, PersistentDataType.STRING)) {
                upgradeData = meta.getPersistentDataContainer().get(upgradesKey, PersistentDataType.STRING);
            }

            // Read cart model ID
            NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model_id");
            if (meta.getPersistentDataContainer().has(modelKey, PersistentDataType.STRING)) {
                savedModelName = meta.getPersistentDataContainer().get(modelKey, PersistentDataType.STRING);
            }

            // Read custom lore data
            NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
            if (meta.getPersistentDataContainer().has(loreKey, PersistentDataType.STRING)) {
                customLore = meta.getPersistentDataContainer().get(loreKey, PersistentDataType.STRING);
            }
        }

        // Setup the cart with basic customization data
        setupFreecartWithCustomization(cart, displayBlockType, cartName, colorIndex, 0.0, true);
        // The spawned cart has a fresh UUID, so every per-cart record below (fuel, health, owner,
        // upgrades, model, lore) is registered anew under it.
        freecarts.add(cart.getUniqueId());

        // Register cartName in ownership handler
        if (cartName != null && ownershipHandler != null && savedOwner != null) {
            // The stored name reaches the ownership record only when the item also carried an
            // owner.
            OwnershipHandler.CartOwnership ownership = ownershipHandler.getOrCreateOwnership(cart.getUniqueId());
            ownership.cartName = cartName;
            ownershipHandler.saveOwnerships();
        }

        // Register the fuel level with FuelHandler
        if (fuelHandler != null) {
            fuelHandler.setCartFuelLevel(cart.getUniqueId(), fuelLevel);
        }

        // Register the health level with CartHealthHandler
        if (plugin.getHealthHandler() != null) {
            plugin.getHealthHandler().setCartHealth(cart.getUniqueId(), healthLevel);
        }

        // Set ownership - ALWAYS preserve original owner if it exists
        if (ownershipHandler != null) {
            // An owner stored on the item wins over the placing player, and authorized players are
            // re-added under that owner.
            if (savedOwner != null) {
                // Always preserve original owner data
                ownershipHandler.setOwner(cart.getUniqueId(), savedOwner);

                // Preserve authorized players
                for (UUID authPlayerId : authorizedPlayers) {
                    ownershipHandler.addAuthorizedPlayer(cart.getUniqueId(), savedOwner, authPlayerId);
                }
            } else {
                // No owner data, assign current player as owner
                ownershipHandler.setOwner(cart.getUniqueId(), player.getUniqueId());
            }
        }

        // Restore upgrade data
        if (plugin.getUpgradeHandler() != null && upgradeData != null) {
            CartUpgradeHandler.CartUpgrades upgrades = CartUpgradeHandler.CartUpgrades.deserialize(upgradeData);
            plugin.getUpgradeHandler().saveUpgrades(cart.getUniqueId(), upgrades);
        }

        // Re-apply 3D cart model if it was saved with this cart
        if (plugin.getCartModelHandler() != null && savedModelName != null) {
            plugin.getCartModelHandler().spawnModel(cart, savedModelName);
        }

        // Restore custom lore if it was saved with this cart
        if (plugin.getCartLoreHandler() != null && customLore != null && !customLore.isEmpty()) {
            plugin.getCartLoreHandler().setCartLore(cart.getUniqueId(), customLore);
        }

        player.sendMessage(plugin.getMessage("cart-placed"));
    }

    /**
     * The transient metadata does not survive a restart. The PDC flag is what isFreecart and
     * onChunkLoad read to recognise the cart later.
     */
    private void setupFreecart(Minecart cart, Material displayBlockType, String cartName) {
        // Add metadata for identification
        cart.setMetadata("freecart", new FixedMetadataValue(plugin, true));

        // Store in persistent data
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        cart.getPersistentDataContainer().set(freecartKey, VersionUtil.BOOLEAN, true);

        // Set the custom display block if specified
        if (displayBlockType != null) {
            NamespacedKey displayKey = new NamespacedKey(plugin, "display_block");
            cart.getPersistentDataContainer().set(displayKey, PersistentDataType.STRING, displayBlockType.name());
            cart.setDisplayBlockData(displayBlockType.createBlockData());
        }

        // Set the cart name
        if (cartName == null || cartName.isEmpty()) {
            // The default name is "Freecart-" plus the first four UUID characters upper-cased,
            // e.g. "Freecart-3F2A".
            cartName = "Freecart-" + cart.getUniqueId().toString().substring(0, 4).toUpperCase();
        }
        NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
        cart.getPersistentDataContainer().set(nameKey, PersistentDataType.STRING, cartName);

        // Set physics
        cart.setMaxSpeed(maxSpeed);
    }

    private void setupFreecart(Minecart cart, Material displayBlockType) {
        setupFreecart(cart, displayBlockType, null);
    }


    private void setupFreecartWithCustomization(Minecart cart, Material displayBlockType,
            String cartName, int colorIndex,
            double nameHeight, boolean nameVisible) {
        // Add metadata for identification
        cart.setMetadata("freecart", new FixedMetadataValue(plugin, true));

        // Store in persistent data
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        cart.getPersistentDataContainer().set(freecartKey, VersionUtil.BOOLEAN, true);

        // Set the custom display block if specified
        if (displayBlockType != null) {
            NamespacedKey displayKey = new NamespacedKey(plugin, "display_block");
            cart.getPersistentDataContainer().set(displayKey, PersistentDataType.STRING, displayBlockType.name());
            cart.setDisplayBlockData(displayBlockType.createBlockData());
        }

        // Set customization data
        if (cartName == null || cartName.isEmpty()) {
            cartName = "Freecart-" + cart.getUniqueId().toString().substring(0, 4).toUpperCase();
        }
        NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");

        NamespacedKey colorKey = new NamespacedKey(plugin, "name_color_index");

        cart.getPersistentDataContainer().set(nameKey, PersistentDataType.STRING, cartName);

        cart.getPersistentDataContainer().set(colorKey, PersistentDataType.INTEGER, colorIndex);

        // Set physics
        cart.setMaxSpeed(maxSpeed);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // For every flagged cart in a loading chunk, this restores tracking, display block, max
        // speed, metadata and model.
        Arrays.stream(event.getChunk().getEntities())
                .filter(entity -> entity instanceof Minecart)
                .map(entity -> (Minecart) entity)
                .filter(this::hasFreecartPersistentData)
                .forEach(cart -> {
                    // Register the cart in our set
                    freecarts.add(cart.getUniqueId());

                    // Restore display block data from persistent data
                    NamespacedKey displayKey = new NamespacedKey(plugin, "display_block");
                    // An invalid stored name is logged, and the cart keeps its loaded look.
                    if (cart.getPersistentDataContainer().has(displayKey, PersistentDataType.STRING)) {
                        String blockName = cart.getPersistentDataContainer()
                                .get(displayKey, PersistentDataType.STRING);
                        try {
                            Material displayBlockType = Material.valueOf(blockName);
                            cart.setDisplayBlockData(displayBlockType.createBlockData());
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Invalid display block in persistent data: " + blockName);
                        }
                    }

                    // Apply physics settings
                    cart.setMaxSpeed(maxSpeed);

                    // Re-add transient metadata
                    cart.setMetadata("freecart", new FixedMetadataValue(plugin, true));

                    // Restore model
                    if (plugin.getCartModelHandler() != null) {
                        plugin.getCartModelHandler().restoreModel(cart);
                    }
                });
    }

    private void startMovementTask() {
        // Runs on the main thread every tick from the first tick. cleanup() cancels it.
        this.movementTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Drop stale movement input only on pre-1.21.2 (Bedrock players excluded)
                if (!VersionUtil.is1_21_2OrHigher()) {
                    // Before 1.21.2, an input entry is dropped once it is older than
                    // movementTimeout ms (100 by default, two ticks). Bedrock riders are exempt
                    // and keep their last input.
                    playerMovements.entrySet().removeIf(entry -> {
                        if (GeyserUtil.isBedrockPlayer(entry.getKey())) {
                            return false;
                        }
                        return entry.getValue().isStale();
                    });
                }

                // Cleanup offline players and players no longer riding
                playerMovements.entrySet().removeIf(entry -> {
                    // This runs on every version. Entries for offline players or players outside a
                    // vehicle are removed, so a held key never drives a cart after dismount.
                    Player p = Bukkit.getPlayer(entry.getKey());
                    return p == null || !p.isInsideVehicle();
                });

                // Apply movement directly
                for (Map.Entry<UUID, PlayerMovement> entry : playerMovements.entrySet()) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    if (player != null && player.isInsideVehicle()) {
                        Entity vehicle = player.getVehicle();
                        Minecart cart = null;

                        // A rider may sit on an armor stand that itself rides the cart. Only one
                        // level of nesting is followed.
                        if (vehicle instanceof org.bukkit.entity.ArmorStand) {
                            Entity armorStandVehicle = vehicle.getVehicle();
                            if (armorStandVehicle instanceof Minecart) {
                                cart = (Minecart) armorStandVehicle;
                            }
                        } else if (vehicle instanceof Minecart) {
                            cart = (Minecart) vehicle;
                        }

                        // Input from players in other vehicles is kept but not applied.
                        if (cart != null && isFreecart(cart)) {
                            handleCartMovement(player, cart, entry.getValue());
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Called every tick for each rider whose input entry survived cleanup. It rebuilds the cart
     * velocity from the rider's look direction and held keys.
     */
    private void handleCartMovement(Player player, Minecart cart, PlayerMovement movement) {
        UUID cartId = cart.getUniqueId();

        // Check fuel
        if (fuelHandler != null && !fuelHandler.cartHasFuel(cartId)) {
            // With no fuel, or health at or below zero, the method returns before any velocity is
            // set. The cart keeps vanilla physics and input is ignored.
            return;
        }

        // Check health
        if (getHealthHandler() != null && getHealthHandler().getCartHealth(cartId) <= 0) {
            return;
        }

        Vector velocity = new Vector(0, 0, 0);
        // The look direction includes pitch, so looking up or down shortens the horizontal push.
        // At 45 degrees only about 0.71 of the speed stays horizontal, so 0.3 becomes roughly
        // 0.21.
        Vector forward = player.getLocation().getDirection().normalize();
        // Crossing forward with up gives (-z, 0, x). Facing south (0, 0, 1) this yields (-1, 0,
        // 0), west, which is the rider's right in Minecraft coordinates.
        Vector right = forward.clone().crossProduct(new Vector(0, 1, 0)).normalize();

        // Get upgrade multipliers
        double effectiveSpeed = baseSpeed;
        double effectiveMaxSpeed = maxSpeed;

        // The speed multiplier scales both acceleration and the horizontal cap. A multiplier of
        // 1.5 turns 0.3 and 2.0 into 0.45 and 3.0.
        if (plugin.getUpgradeHandler() != null) {
            double speedMultiplier = plugin.getUpgradeHandler().getSpeedMultiplier(cartId);
            effectiveSpeed *= speedMultiplier;
            effectiveMaxSpeed *= speedMultiplier;
        }

        // Calculate velocity based on input
        if (movement.forward)
            velocity.add(forward.clone().multiply(effectiveSpeed));
        if (movement.backward)
            velocity.add(forward.clone().multiply(-effectiveSpeed * reverseMultiplier));
        if (movement.left)
            velocity.add(right.clone().multiply(-effectiveSpeed * strafeMultiplier));
        if (movement.right)
            velocity.add(right.clone().multiply(effectiveSpeed * strafeMultiplier));

        // Preserve Y velocity for normal gravity
        Vector currentVel = cart.getVelocity();
        // Y comes from the cart's current velocity, so gravity and slopes keep acting. Input only
        // ever sets horizontal motion.
        velocity.setY(currentVel.getY());

        // If no movement input, apply friction (brake multiplier affects friction
        // strength)
        if (!movement.hasMovement()) {
            double effectiveFriction = friction;
            if (plugin.getUpgradeHandler() != null) {
                double frictionLoss = 1.0 - friction;
                double multiplier = plugin.getUpgradeHandler().getBrakeMultiplier(cartId);
                // Brake upgrades scale the share of speed lost per tick. Friction 0.9 loses 0.1,
                // so a multiplier of 2 keeps 0.8, and any multiplier of 10 or more clamps to 0 and
                // stops the cart in one tick.
                effectiveFriction = Math.max(0.0, 1.0 - (frictionLoss * multiplier));
            }
            // With no input the cart coasts on its current velocity scaled by friction each tick.
            // With 0.9, a speed of 1.0 drops to about 0.35 after 10 ticks.
            velocity = currentVel.clone().multiply(effectiveFriction);
            // Maintain Y velocity for gravity
            velocity.setY(currentVel.getY());
        }

        // Limit horizontal speed only
        Vector horizontalVelocity = new Vector(velocity.getX(), 0, velocity.getZ());
        // Only X and Z are capped, so falling and stepping speed are untouched. Against a cap of
        // 2.0, (2, y, 2) has length about 2.83 and is scaled to about (1.41, y, 1.41).
        if (horizontalVelocity.length() > effectiveMaxSpeed) {
            horizontalVelocity = horizontalVelocity.normalize().multiply(effectiveMaxSpeed);
            velocity.setX(horizontalVelocity.getX());
            velocity.setZ(horizontalVelocity.getZ());
        }

        // Boost the cart if it's trying to move and encounter a 1-block high obstacle
        if (movement.hasMovement() && shouldStepUpInternal(cart, velocity)) {
            // The step boost only fires while input is held. It replaces Y with stepHeight (0.5 by
            // default) for this tick.
            velocity.setY(stepHeight);
        }

        // The cart's own speed cap is raised above the target so it never clips the velocity set
        // below, including a step-up boost. With defaults max(2.0, 0.5) + 0.5 gives 2.5, and a 1.5
        // speed multiplier gives 3.5.
        double requiredBukkitMaxSpeed = Math.max(effectiveMaxSpeed, stepHeight) + 0.5;
        cart.setMaxSpeed(requiredBukkitMaxSpeed);

        // Set the final calculated velocity to the cart (updates Server)
        cart.setVelocity(velocity);

    }

    @EventHandler
    public void onVehicleUpdate(org.bukkit.event.vehicle.VehicleUpdateEvent event) {
        if (!(event.getVehicle() instanceof Minecart))
            return;

        Minecart cart = (Minecart) event.getVehicle();

        if (!isFreecart(cart))
            return;

        // Only sync rotation when cart is moving or has passengers
        Vector velocity = cart.getVelocity();
        // A lengthSquared below 0.001 is a speed under about 0.032 blocks per tick, so an empty,
        // near-still cart is skipped.
        if (velocity.lengthSquared() < 0.001 && cart.getPassengers().isEmpty()) {
            return;
        }

        // Custom model rotation sync via persistent data lookup
        org.bukkit.entity.ArmorStand modelStand = plugin.getCartModelHandler().getModelStand(cart.getUniqueId());

        if (modelStand == null || !modelStand.isValid()) {
            // Fallback: Search for passenger with model data (PDC check)
            for (org.bukkit.entity.Entity passenger : cart.getPassengers()) {
                if (passenger instanceof org.bukkit.entity.ArmorStand) {
                    org.bukkit.entity.ArmorStand stand = (org.bukkit.entity.ArmorStand) passenger;
                    NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model");
                    if (stand.getPersistentDataContainer().has(modelKey, PersistentDataType.STRING)) {
                        modelStand = stand;
                        // Repair cache
                        plugin.getCartModelHandler().updateStandCache(cart.getUniqueId(), stand.getUniqueId());
                        break;
                    }
                }
            }
            // Without a model stand the method returns here, so such carts get neither rotation
            // sync nor the throttled world-location update below.
            if (modelStand == null)
                return;
        }

        Location cartLoc = cart.getLocation();

        // Update the cart's stored world location
        // Throttled to once every 5 seconds
        if (ownershipHandler != null) {
            // The stored world location is refreshed at most once per 5000 ms of wall-clock time
            // per cart. The first update after tracking starts or is cleared happens at once.
            long now = System.currentTimeMillis();
            Long lastSave = lastChunkSave.get(cart.getUniqueId());

            // Only update if we've never saved, or it's been 5+ seconds
            if (lastSave == null || (now - lastSave) > 5000) {
                ownershipHandler.updateCartWorld(cart.getUniqueId(), cartLoc);
                lastChunkSave.put(cart.getUniqueId(), now);
            }
        }

        // 1. Check Cart Pitch (Banking/Hills)
        float correctPitch = cartLoc.getPitch();

        // 2. Check Facing Yaw (Persistence & Accuracy on Slopes)
        float correctYaw;
        // Above 0.01 squared (about 0.1 blocks per tick), the velocity direction decides the yaw.
        // Below it the last yaw seen for this cart is reused, so a stopping cart keeps its
        // heading.
        float trueYaw;
        velocity = cart.getVelocity();

        // If we have significant velocity, calculate direction from movement
        // Velocity is reliable even on curves/slopes where Location Yaw often lags
        if (velocity.lengthSquared() > 0.01) {
            // Minecraft yaw is 0 facing +Z and 90 facing -X, hence atan2(-x, z). A velocity of
            // (-1, 0, 0) gives 90 degrees.
            trueYaw = (float) Math.toDegrees(Math.atan2(-velocity.getX(), velocity.getZ()));
            // Save this as the "last known good direction"
            lastKnownYaw.put(cart.getUniqueId(), trueYaw);
        } else {
            // Stationary: Use previous stored direction to prevent "snapping" or missing
            // rotation updates
            Float saved = lastKnownYaw.get(cart.getUniqueId());
            if (saved != null) {
                trueYaw = saved;
            } else {
                // If no history, trust the location
                trueYaw = cart.getLocation().getYaw();
            }
        }

        // Normalize to 0-360 for consistency
        correctYaw = (trueYaw + 360) % 360;
        // atan2 yields -180 to 180, so the +360 and remainder above land in 0 to 360. This step
        // catches a stored or location yaw below -360, whose Java remainder stays negative: -400
        // becomes -40, then 320.
        if (correctYaw < 0)
            correctYaw += 360;

        // Apply rotation correction (compare against current stand rotation)
        float standYaw = modelStand.getLocation().getYaw();

        // Rotation is only written when yaw or pitch differs by more than half a degree. A stand
        // that already matches gets no write each tick.
        if (Math.abs(standYaw - correctYaw) > 0.5 ||
                Math.abs(modelStand.getLocation().getPitch() - correctPitch) > 0.5) {
            modelStand.setRotation(correctYaw, correctPitch);
        }
    }

    // ========== AUTO STEP-UP CHECK ==========

    /**
     * Public API: Check if a minecart should step up onto an obstacle.
     * Note: This checks if there's a block strictly 1 level high in front.
     */
    public boolean shouldStepUp(Minecart cart, org.bukkit.util.Vector velocity) {
        return shouldStepUpInternal(cart, velocity);
    }

    /**
     * Internal step-up logic
     */
    private boolean shouldStepUpInternal(Minecart cart, org.bukkit.util.Vector velocity) {
        // A vector with no horizontal part has no direction to probe.
        if (velocity.getX() == 0 && velocity.getZ() == 0)
            return false;

        // The descent test below reads the cart's actual velocity, not the passed vector. Falling
        // faster than 0.1 blocks per tick disables stepping.
        org.bukkit.Location cartLoc = cart.getLocation();

        // Check if the cart is intentionally going down (e.g. descending a hill)
        if (cart.getVelocity().getY() < -0.1)
            return false;

        // Check immediately in front of the cart
        org.bukkit.util.Vector direction = velocity.clone().normalize();
        // The probe point is 0.8 blocks ahead along the full velocity, so a strong vertical
        // component shortens the horizontal reach of the check.
        org.bukkit.Location checkLoc = cartLoc.clone().add(direction.multiply(0.8));

        // 1. If block at cart level is not solid, the cart might be falling into a hole
        org.bukkit.Material blockAtHeight = checkLoc.getBlock().getType();
        // A non-solid block ahead means no step. If solid ground sits one block below it, Y
        // velocity -0.3 is set directly on the entity, not on the passed vector.
        if (!blockAtHeight.isSolid()) {
            // Check if there's solid ground below this hole in front of us
            org.bukkit.Location belowCheck = checkLoc.clone().add(0, -1, 0);
            if (belowCheck.getBlock().getType().isSolid()) {
                // Active Downforce: Push the cart hard down so it doesn't fly when reaching the
                // edge
                cart.setVelocity(cart.getVelocity().setY(-0.3));
            }
            return false;
        }

        // 2. If block at cart level is solid, check if we can step up (1-block obstacle)
        // We check clearance one and two blocks above the obstacle
        org.bukkit.Location aboveLoc = checkLoc.clone().add(0, 1, 0);
        org.bukkit.Material blockAbove = aboveLoc.getBlock().getType();

        org.bukkit.Location aboveTwoLoc = aboveLoc.clone().add(0, 1, 0);
        // Stepping needs a solid block at cart level with both of the next two blocks above it
        // non-solid.
        org.bukkit.Material blockAboveTwo = aboveTwoLoc.getBlock().getType();

        // Return true if neither block is solid (Step up is possible)
        return !blockAbove.isSolid() && !blockAboveTwo.isSolid();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Avoid double firing from both Main Hand and Off Hand
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        // Handle placing cart on block (right-click placement)
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && isFreecartItem(item)) {
            // Cancelled so vanilla minecart placement does not also happen.
            event.setCancelled(true);

            // Check if garage is enabled - if so, store cart directly
            if (plugin.getGarageHandler() != null && plugin.getGarageHandler().isGarageEnabled()) {
                // With the garage on, right-click stores the cart instead of placing it. The item
                // is consumed only when storing succeeds, and nothing is placed either way.
                boolean stored = plugin.getGarageHandler().storeCartInGarage(player, item);
                if (stored) {
                    // Consume the cart item
                    if (item.getAmount() > 1) {
                        // Decrements the stack or empties the main hand. The event is main-hand
                        // only, so that is the slot the item came from.
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        player.getInventory().setItemInMainHand(null);
                    }
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                    player.sendMessage(plugin.getMessage("garage-cart-stored"));
                }
                return;
            }

            // Get display block and cart name from item
            Material itemDisplayBlock = getDisplayBlockFromItem(item);
            String itemCartName = getCartNameFromItem(item);

            // Check ownership limit before allowing placement
            if (ownershipHandler != null && !ownershipHandler.canOwnMoreCarts(player.getUniqueId())) {
                int maxCarts = plugin.getConfig().getInt("freecarts.ownership.max-carts-per-player", 5);
                player.sendMessage(plugin.getMessage("max-carts-reached", "max", String.valueOf(maxCarts)));
                return;
            }

            // Place cart immediately (garage is disabled)
            org.bukkit.Location placeLoc = event.getClickedBlock().getLocation().add(0, 1, 0);
            // placeFreecart reads its data from the main-hand item, so the item is consumed only
            // after placement.
            placeFreecart(player, placeLoc, itemDisplayBlock, itemCartName);

            // Consume the item
            if (item.getAmount() > 1) {
                item.setAmount(item.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
            return;
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();

        // Avoid double firing from both Main Hand and Off Hand
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        // IMPORTANT: Check if player is holding fuel can or repair kit items
        // If so, don't handle cart interaction - let the item handlers do their job
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Returns without cancelling, so the fuel can and repair kit listeners still get the
        // click.
        if (mainHand.hasItemMeta()) {
            NamespacedKey fuelCanKey = new NamespacedKey(plugin, "fuel_can");
            if (mainHand.getItemMeta().getPersistentDataContainer().has(fuelCanKey, VersionUtil.BOOLEAN)) {
                // Player is holding fuel can
                return;
            }
        }

        if (mainHand.hasItemMeta()) {
            NamespacedKey repairKitKey = new NamespacedKey(plugin, "repair_kit");
            if (mainHand.getItemMeta().getPersistentDataContainer().has(repairKitKey, VersionUtil.BOOLEAN)) {
                // Player is holding repair kit
                return;
            }
        }

        // Handle right-click interaction with entity to mount/open GUI
        if (event.getRightClicked() instanceof Minecart) {
            Minecart cart = (Minecart) event.getRightClicked();
            if (!isFreecart(cart))
                return;

            // Crouch + Right-click = Open GUI
            if (player.isSneaking()) {
                // The sneak-click is cancelled before the check, so an unauthorised player neither
                // mounts nor opens the GUI. freecarts.admin bypasses ownership.
                event.setCancelled(true);

                UUID cartId = cart.getUniqueId();

                // Check ownership/rental before opening GUI
                if (!ownershipHandler.canRide(cartId, player.getUniqueId())
                        && !player.hasPermission("freecarts.admin")) {
                    player.sendMessage(plugin.getMessage("not-owner"));
                    return;
                }

                // Runs as the player, so the command's own permission checks apply.
                player.performCommand("freecart gui");
                return;
            }

            // Normal Right-click = Mount cart (if empty)
            event.setCancelled(true);

            // If player has an active fuel nozzle session, connect the cart and open the
            // refuel menu instead of mounting
            FuelStationRefuelMenu refuelMenu = plugin.getRefuelMenu();
            // An active nozzle session turns this right-click into connecting the cart for
            // refuelling instead of mounting.
            if (refuelMenu != null && refuelMenu.hasNozzleSession(player.getUniqueId())) {
                event.setCancelled(true);
                refuelMenu.tryConnectCartAndOpenMenu(player, cart);
                return;
            }

            // Check if cart is already occupied
            boolean hasPlayer = false;
            for (org.bukkit.entity.Entity passenger : cart.getPassengers()) {
                if (passenger instanceof Player) {
                    hasPlayer = true;
                    break;
                }
            }

            // An occupied cart is not mounted, yet the click stays cancelled. Without an ownership
            // handler nobody mounts.
            if (!hasPlayer) {
                if (ownershipHandler == null) {
                    return;
                }
                UUID cartId = cart.getUniqueId();
                UUID playerId = player.getUniqueId();

                // Check ownership or rental
                boolean canRide = ownershipHandler.canRide(cartId, playerId);

                if (!canRide) {
                    player.sendMessage(plugin.getMessage("not-owner"));
                    return;
                }

                // Add the player as a passenger
                if (plugin.getCartModelHandler() != null) {
                    plugin.getCartModelHandler().mountPlayer(cart, player);
                } else {
                    cart.addPassenger(player);
                }

                // The owner is notified only after a successful mount.
                ownershipHandler.notifyOwnerOnUse(cartId, playerId);

                // Show riding instructions
                boolean isBedrock = GeyserUtil.isBedrockPlayer(playerId);
                if (isBedrock) {
                    player.sendMessage(plugin.getMessage("enter-instructions-geyser"));
                } else {
                    player.sendMessage(plugin.getMessage("enter-instructions"));
                }

                // Show nitro instructions if cart has nitro upgrade
                if (plugin.getUpgradeHandler() != null) {
                    CartUpgradeHandler.CartUpgrades upgrades = plugin.getUpgradeHandler()
                            .getOrCreateUpgrades(cartId);
                    if (upgrades.nitroLevel >= 1) {
                        if (isBedrock) {
                            player.sendMessage(plugin.getMessage("nitro-instructions-geyser"));
                        } else {
                            player.sendMessage(plugin.getMessage("nitro-instructions"));
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        // Clear player movement when they exit the cart
        if (event.getExited() instanceof Player) {
            Player player = (Player) event.getExited();
            // Dropping the input entry stops the movement task from driving this cart on the next
            // tick.
            playerMovements.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onVehicleDestroy(org.bukkit.event.vehicle.VehicleDestroyEvent event) {
        if (!(event.getVehicle() instanceof Minecart))
            return;

        Minecart cart = (Minecart) event.getVehicle();
        if (!isFreecart(cart))
            return;

        // Freecarts can never be broken
        event.setCancelled(true);

        // Breaking is cancelled for any cause. Only a player attacker gets a message.
        if (event.getAttacker() instanceof Player) {
            Player player = (Player) event.getAttacker();
            player.sendMessage(plugin.getMessage("cannot-break"));
        }
    }

    private Material getDisplayBlockFromCart(Minecart cart) {
        NamespacedKey displayKey = new NamespacedKey(plugin, "display_block");
        if (cart.getPersistentDataContainer().has(displayKey, PersistentDataType.STRING)) {
            String blockName = cart.getPersistentDataContainer()
                    .get(displayKey, PersistentDataType.STRING);
            try {
                return Material.valueOf(blockName);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid display block in cart data: " + blockName);
                return null;
            }
        }
        return null;
    }

    // Create a freecart item carrying all cart data
    public ItemStack createFreecartItem(UUID cartId, Material displayBlockType, String cartName,
            int colorIndex, int fuelLevel, int healthLevel,
            UUID ownerId, Set<UUID> authorizedPlayers) {
        ItemStack item = new ItemStack(Material.MINECART);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            java.util.Random random = new java.util.Random();
            String itemName;

            // Determine item name
            if (cartName != null && !cartName.isEmpty()) {
                String[] colors = { "&f", "&c", "&6", "&e", "&a", "&b", "&9", "&d", "&5", "&8" };
                // A colorIndex outside 0 to 9 falls back to "&f".
                String colorCode = (colorIndex >= 0 && colorIndex < colors.length) ? colors[colorIndex] : "&f";
                itemName = plugin.translateColors(colorCode + cartName);
            } else {
                // Fallback to default generated name if no custom name
                String defaultName = plugin.getConfig().getString("freecarts.appearance.item-name", "Freecart");
                // Without a name, a random zero-padded suffix is generated, e.g. 42 gives
                // "Freecart-0042". That generated name is also stored as cart_name below.
                cartName = defaultName + "-" + String.format("%04d", random.nextInt(10000));
                itemName = plugin.translateColors(cartName);
            }
            meta.setDisplayName(itemName);

            // Check for custom lore of an existing cart
            List<String> customLoreLines = null;
            // Custom lore is only looked up for an existing cart id. Other items get the default
            // lore lines.
            if (cartId != null && plugin.getCartLoreHandler() != null) {
                customLoreLines = plugin.getCartLoreHandler().getCartLoreLines(cartId);
            }

            // Build item lore
            boolean garageEnabled = plugin.getGarageHandler() != null && plugin.getGarageHandler().isGarageEnabled();
            List<String> lore = buildCartItemLore(garageEnabled, customLoreLines, displayBlockType, fuelLevel,
                    healthLevel);

            meta.setLore(lore);

            // Add metadata to mark this as a freecart item
            NamespacedKey key = new NamespacedKey(plugin, "freecart");
            meta.getPersistentDataContainer().set(key, VersionUtil.BOOLEAN, true);

            // Store the display block type
            if (displayBlockType != null) {
                NamespacedKey blockKey = new NamespacedKey(plugin, "display_block");
                meta.getPersistentDataContainer().set(blockKey, PersistentDataType.STRING, displayBlockType.name());
            }

            // Store customization data
            NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
            meta.getPersistentDataContainer().set(nameKey, PersistentDataType.STRING, cartName);

            NamespacedKey colorKey = new NamespacedKey(plugin, "name_color_index");
            meta.getPersistentDataContainer().set(colorKey, PersistentDataType.INTEGER, colorIndex);

            // Store fuel level
            NamespacedKey fuelKey = new NamespacedKey(plugin, "fuel_level");
            meta.getPersistentDataContainer().set(fuelKey, PersistentDataType.INTEGER, fuelLevel);

            // Store health
            NamespacedKey healthKey = new NamespacedKey(plugin, "cart_health");
            meta.getPersistentDataContainer().set(healthKey, PersistentDataType.INTEGER, healthLevel);

            // Store owner data
            if (ownerId != null) {
                NamespacedKey ownerKey = new NamespacedKey(plugin, "owner");
                meta.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, ownerId.toString());
            }

            // Store authorized players
            if (authorizedPlayers != null && !authorizedPlayers.isEmpty()) {
                NamespacedKey authKey = new NamespacedKey(plugin, "authorized");
                // Stored comma-joined, which is the format placeFreecartInternal splits on.
                String authString = String.join(",",
                        authorizedPlayers.stream().map(UUID::toString).toArray(String[]::new));
                meta.getPersistentDataContainer().set(authKey, PersistentDataType.STRING, authString);
            }

            // Save custom lore to the item (persistent data)
            if (cartId != null && plugin.getCartLoreHandler() != null) {
                // The raw lore string travels with the item, so a cart placed from it restores the
                // lore under its new UUID.
                String customLore = plugin.getCartLoreHandler().getCartLore(cartId);
                if (customLore != null && !customLore.isEmpty()) {
                    NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
                    meta.getPersistentDataContainer().set(loreKey, PersistentDataType.STRING, customLore);
                }
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    // Helper method to build cart item lore
    public List<String> buildCartItemLore(boolean isGarageEnabled, List<String> customLoreLines, Material displayBlockType,
            int fuelLevel, int healthLevel) {
        List<String> lore = new ArrayList<>();

        // Instructions
        if (isGarageEnabled) {
            lore.add(plugin.getMessage("cart-item-lore1"));
        } else {
            lore.add(plugin.getMessage("cart-item-lore2"));
        }

        // Use custom lore if available
        if (customLoreLines != null && !customLoreLines.isEmpty()) {
            lore.addAll(customLoreLines);
        } else {
            lore.add(plugin.getMessage("cart-item-lore3"));
            lore.add(plugin.getMessage("cart-item-lore4"));
            lore.add(plugin.getMessage("cart-item-lore5"));
        }

        // Display block info
        if (displayBlockType != null) {
            lore.add(plugin.getMessage("cart-item-lore6", "displayBlock", displayBlockType.name()));
        }

        // Fuel level info
        if (fuelHandler != null) {
            // The fuel line appears only when a fuel handler is set.
            lore.add(plugin.getMessage("cart-item-lore8", "fuelLevel", String.valueOf(fuelLevel)));
        }

        // Health info
        String healthColor;
        // Health colours: 0 or below "&4", 1 to 20 "&c", 21 to 50 "&e", above 50 "&a". For
        // example, 35 shows as "&e35%".
        if (healthLevel <= 0)
            healthColor = "&4";
        else if (healthLevel <= 20)
            healthColor = "&c";
        else if (healthLevel <= 50)
            healthColor = "&e";
        else
            healthColor = "&a";

        lore.add(plugin.getMessage("cart-item-lore9") + plugin.translateColors(healthColor + healthLevel + "%"));

        return lore;
    }

    /**
     * Save custom lore to an item for persistence across drops/sends
     */
    private void saveCustomLoreToItem(ItemStack item, String customLore) {
        // Items without meta are left unchanged, and null or empty lore is never written.
        if (!item.hasItemMeta() || customLore == null || customLore.isEmpty()) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
        meta.getPersistentDataContainer().set(loreKey, PersistentDataType.STRING, customLore);
        item.setItemMeta(meta);
    }

    /**
     * Load custom lore from an item's persistent data
     */
    private String loadCustomLoreFromItem(ItemStack item) {
        if (!item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");

        if (meta.getPersistentDataContainer().has(loreKey, PersistentDataType.STRING)) {
            return meta.getPersistentDataContainer().get(loreKey, PersistentDataType.STRING);
        }

        return null;
    }

    // Default item without a cart name (one is generated)
    public ItemStack createFreecartItem() {
        // Note: cartId is null here, so it won't load the lore automatically. Use the
        // UUID version for that.
        return createFreecartItem(null, displayBlock, null, 0,
                plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100),
                plugin.getConfig().getInt("freecarts.health.max-health", 100),
                null, null);
    }

    public ItemStack createFreecartItem(Material displayBlockType) {
        return createFreecartItem(null, displayBlockType, null, 0,
                plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100),
                plugin.getConfig().getInt("freecarts.health.max-health", 100),
                null, null);
    }

    /**
     * Only the PDC flag counts. Display name and material are not checked.
     */
    private boolean isFreecartItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;

        ItemMeta meta = item.getItemMeta();
        NamespacedKey key = new NamespacedKey(plugin, "freecart");
        return meta.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }

    public boolean isFreecart(Minecart cart) {
        // Positive PDC hits are cached in the set. Negative ones are checked again on every call.
        if (freecarts.contains(cart.getUniqueId())) {
            return true;
        }

        // Fallback: check persistent data (for carts that loaded without chunk load
        // event)
        boolean hasData = hasFreecartPersistentData(cart);
        if (hasData) {
            freecarts.add(cart.getUniqueId());
        }
        return hasData;
    }

    private boolean hasFreecartPersistentData(Minecart cart) {
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        return cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN);
    }

    public Material getDisplayBlockFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;

        ItemMeta meta = item.getItemMeta();

        // Try to get stored display block
        NamespacedKey blockKey = new NamespacedKey(plugin, "display_block");
        if (meta.getPersistentDataContainer().has(blockKey, PersistentDataType.STRING)) {
            String blockName = meta.getPersistentDataContainer()
                    .get(blockKey, PersistentDataType.STRING);
            try {
                return Material.valueOf(blockName);
            } catch (IllegalArgumentException e) {
                // Fall through to return null
            }
        }

        return null; // No custom display block found
    }

    // Alias for createFreecartItem()
    public ItemStack getFreecartItem() {
        return createFreecartItem();
    }

    public ItemStack getFreecartItem(Material displayBlockType) {
        return createFreecartItem(displayBlockType);
    }

    public String getCartNameFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;

        ItemMeta meta = item.getItemMeta();
        NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");

        if (meta.getPersistentDataContainer().has(nameKey, PersistentDataType.STRING)) {
            return meta.getPersistentDataContainer().get(nameKey, PersistentDataType.STRING);
        }

        return null;
    }

    /**
     * Call this periodically to clean up orphaned data
     */
    public int cleanupOrphanedData() {
        // Only loaded entities are scanned, so carts in unloaded chunks leave the set here. They
        // return through onChunkLoad or the isFreecart fallback.
        Set<UUID> existingCarts = new HashSet<>();

        // Scan all loaded chunks for minecarts
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    if (entity.getPersistentDataContainer()
                            .has(freecartKey, VersionUtil.BOOLEAN)) {
                        existingCarts.add(entity.getUniqueId());
                    }
                }
            }
        }

        int removedCount = 0;

        // Remove orphaned freecart tracking
        Iterator<UUID> freecartIterator = freecarts.iterator();
        while (freecartIterator.hasNext()) {
            UUID cartId = freecartIterator.next();
            if (!existingCarts.contains(cartId)) {
                freecartIterator.remove();
                removedCount++;
            }
        }

        // Clean up old nitro cooldowns (older than 10 minutes)
        Iterator<Map.Entry<UUID, Long>> nitroIterator = nitroWarningCooldowns.entrySet().iterator();
        while (nitroIterator.hasNext()) {
            Map.Entry<UUID, Long> entry = nitroIterator.next();
            // 600000 ms is 10 minutes.
            if (System.currentTimeMillis() - entry.getValue() > 600000) {
                nitroIterator.remove();
                removedCount++;
            }
        }

        // The count mixes removed cart entries and removed cooldowns.
        return removedCount;
    }

    public void cleanup() {
        // Cancelling first stops the task from touching the maps being cleared.
        if (movementTask != null) {
            movementTask.cancel();
        }
        playerMovements.clear();
        nitroWarningCooldowns.clear();
        freecarts.clear();
        lastKnownYaw.clear();
        lastChunkSave.clear();
    }

    // Helper class to track player movement
    public static class PlayerMovement {
        /**
         * These flags are written by other code. This class reads only the four direction flags
         * and lastUpdate.
         */
        public boolean forward, backward, left, right, isJumping, isShifting, isSprinting;
        public long lastUpdate;
        private final int movementTimeout;

        public PlayerMovement(int movementTimeout) {
            this.movementTimeout = movementTimeout;
        }

        boolean hasMovement() {
            return forward || backward || left || right;
        }

        boolean isStale() {
            // lastUpdate starts at 0, so an entry that is never updated counts as stale
            // immediately.
            return System.currentTimeMillis() - lastUpdate > movementTimeout;
        }
    }

    public void setOwnershipHandler(OwnershipHandler ownershipHandler) {
        this.ownershipHandler = ownershipHandler;
    }

    // Getter methods
    public double getSearchRadius() {
        return searchRadius;
    }

    public Material getDisplayBlockFromCartPublic(Minecart cart) {
        return getDisplayBlockFromCart(cart);
    }

    public CartHealthHandler getHealthHandler() {
        return plugin.getHealthHandler();
    }

    /**
     * Remove a freecart from tracking when destroyed.
     * This cleans up all in-memory references.
     */
    public void removeFreecart(UUID cartId) {
        // Clears the cart's tracking, yaw and save-time entries. Rider input is keyed by player
        // and is not touched here.
        freecarts.remove(cartId);
        lastKnownYaw.remove(cartId);
        lastChunkSave.remove(cartId);

        if (plugin.getCartModelHandler() != null) {
            plugin.getCartModelHandler().removeModel(cartId);
        }
    }
}
