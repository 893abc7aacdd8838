package com.cysaro.freecarts;

import com.cysaro.freecarts.util.VersionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class FuelCanHandler implements Listener {

    private final FreeCarts plugin;
    private final FuelHandler fuelHandler;
    private final Economy economy;
    /**
     * Maps player UUID to the epoch millis of the last accepted delivery order. It is held in
     * memory only.
     */
    private final Map<UUID, Long> deliveryCooldowns;

    // Configurable Values
    private int fuelCanRefuelAmount;
    private double fuelCanCost;
    private double deliveryCost;
    private int maxDeliveryAmount;
    private int deliveryChestDespawnTime;
    private boolean fuelCanEnabled;
    private int deliveryDelaySeconds;
    private int deliveryCooldownSeconds;
    private int deliverySpawnDistance;
    private int fuelCanCustomModelData;

    public FuelCanHandler(FreeCarts plugin, FuelHandler fuelHandler, Economy economy) {
        this.plugin = plugin;
        this.fuelHandler = fuelHandler;
        this.economy = economy;
        this.deliveryCooldowns = new HashMap<>();
        loadConfig();
    }

    /**
     * All cached values are read only here: once at construction and again on reloadConfig.
     */
    private void loadConfig() {
        this.fuelCanEnabled = plugin.getConfig().getBoolean("freecarts.fuel-can.enabled", true);
        this.fuelCanRefuelAmount = plugin.getConfig().getInt("freecarts.fuel-can.refuel-amount", 50);
        this.fuelCanCost = plugin.getConfig().getDouble("freecarts.fuel-can.cost", 25.0);
        this.deliveryCost = plugin.getConfig().getDouble("freecarts.fuel-can.delivery-cost", 50.0);
        this.maxDeliveryAmount = plugin.getConfig().getInt("freecarts.fuel-can.max-delivery-amount", 10);
        this.deliveryChestDespawnTime = plugin.getConfig().getInt("freecarts.fuel-can.delivery-chest-despawn-time", 300);
        this.deliveryDelaySeconds = plugin.getConfig().getInt("freecarts.fuel-can.delivery-delay-seconds", 10);
        this.deliveryCooldownSeconds = plugin.getConfig().getInt("freecarts.fuel-can.delivery-cooldown-seconds", 60);
        this.deliverySpawnDistance = plugin.getConfig().getInt("freecarts.fuel-can.delivery-spawn-distance", 20);
        this.fuelCanCustomModelData = plugin.getConfig().getInt("freecarts.fuel-can.custom-model-data", 0);
    }

    public void reloadConfig() {
        loadConfig();
    }

    /**
     * Creates a fuel can item with all necessary metadata and properties
     */
    public ItemStack createFuelCanItem() {
        ItemStack fuelCan = new ItemStack(Material.HONEY_BOTTLE);
        ItemMeta meta = fuelCan.getItemMeta();

        // Without meta the bottle gets no fuel_can tag, so isFuelCan will not recognise it.
        if (meta == null) {
            return fuelCan;
        }

        // Set display name with translation support
        meta.setDisplayName(plugin.getMessage("fuel-can-item"));

        // Build lore with translation support
        java.util.List<String> lore = java.util.Arrays.asList(
            plugin.getMessage("fuel-can-item-lore1"),
            plugin.getMessage("fuel-can-item-lore2", "refuelAmount", String.valueOf(fuelCanRefuelAmount)),
            plugin.translateColors("&7"),
            plugin.getMessage("fuel-can-item-lore3")
        );
        meta.setLore(lore);

        // Tag as fuel can using PersistentDataContainer
        NamespacedKey key = new NamespacedKey(plugin, "fuel_can");
        // A fuel can is recognised only by the presence of this tag, not by its name or lore, so
        // translated or renamed cans still match.
        meta.getPersistentDataContainer().set(key, VersionUtil.BOOLEAN, true);

        // Add custom model data if configured
        if (fuelCanCustomModelData > 0) {
            meta.setCustomModelData(fuelCanCustomModelData);
        }

        fuelCan.setItemMeta(meta);
        return fuelCan;
    }

    /**
     * Checks if an ItemStack is a fuel can
     */
    private boolean isFuelCan(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        NamespacedKey key = new NamespacedKey(plugin, "fuel_can");
        ItemMeta meta = item.getItemMeta();

        // Only the key's presence is checked, not its stored value.
        return meta.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }

    /**
     * Handles right-click on minecart with fuel can
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!fuelCanEnabled) {
            return;
        }

        Player player = event.getPlayer();

        // Ignore off-hand if main hand had the event, so one click does not fire twice
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            return;
        }

        // Must be holding HAND ITEM
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isFuelCan(item)) {
            return;
        }

        // Check clicked entity
        Minecart cart = null;
        if (event.getRightClicked() instanceof Minecart) {
            cart = (Minecart) event.getRightClicked();
        } else if (event.getRightClicked() instanceof org.bukkit.entity.ArmorStand) {
            // Check if it's a mount point
            org.bukkit.entity.ArmorStand stand = (org.bukkit.entity.ArmorStand) event.getRightClicked();
            NamespacedKey mountKey = new NamespacedKey(plugin, "cart_mount_point");
            // An armor stand tagged as a mount point and riding a cart is resolved to that cart,
            // so clicking the seat refuels the cart.
            if (stand.getPersistentDataContainer().has(mountKey, PersistentDataType.STRING)) {
                Entity vehicle = stand.getVehicle();
                if (vehicle instanceof Minecart) {
                    cart = (Minecart) vehicle;
                }
            }
        }

        if (cart == null) {
            return;
        }

        // Verify it is a FreeCart
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        if (!cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
            return;
        }

        // The event is cancelled before the ownership and fuel checks, so clicking a FreeCart with
        // a fuel can never opens or mounts the cart, even when the refuel is refused.
        event.setCancelled(true);

        // Check ownership
        if (!plugin.getOwnershipHandler().canRide(cart.getUniqueId(), player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("fuel-can-refuel-no-permission"));
            return;
        }

        // Check fuel levels
        UUID cartId = cart.getUniqueId();
        int currentFuel = fuelHandler.getCartFuelLevel(cartId);
        // The maximum is read from config on every click rather than cached by loadConfig, so a
        // config change applies without reloadConfig.
        int maxFuel = plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100);

        // A full tank returns before the can is consumed, so no can is lost on a refused refuel.
        if (currentFuel >= maxFuel) {
            player.sendMessage(plugin.getMessage("cart-fuel-full"));
            return;
        }

        // Consume fuel can
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            player.getInventory().setItemInMainHand(null);
        }

        // Add fuel
        fuelHandler.addFuel(cartId, fuelCanRefuelAmount);
        // The level is read back after addFuel, so the message shows what fuelHandler actually
        // stored rather than currentFuel plus fuelCanRefuelAmount.
        int newFuel = fuelHandler.getCartFuelLevel(cartId);

        // Feedback
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.0f);

        Map<String, String> ph = new HashMap<>();
        ph.put("old", String.valueOf(currentFuel));
        ph.put("new", String.valueOf(newFuel));
        player.sendMessage(plugin.getMessage("fuelcan-refuel-success", ph));
    }

    /**
     * Prevents placing items into delivery chests
     */
    @EventHandler
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Inventory inventory = event.getInventory();

        // Check if this is a delivery chest inventory
        if (inventory.getHolder() instanceof org.bukkit.entity.minecart.StorageMinecart) {
            org.bukkit.entity.minecart.StorageMinecart chest = (org.bukkit.entity.minecart.StorageMinecart) inventory.getHolder();
            NamespacedKey deliveryKey = new NamespacedKey(plugin, "delivery_chest");

            if (chest.getPersistentDataContainer().has(deliveryKey, VersionUtil.BOOLEAN)) {

                int slot = event.getRawSlot();

                // If clicking in the inventory itself (top section)
                if (slot >= 0 && slot < inventory.getSize()) {
                    // Shift-clicks here move items out of the chest, allow them
                    if (event.isShiftClick()) {
                        return;
                    }

                    // Block placing any items from cursor
                    ItemStack cursor = event.getCursor();
                    // A non-empty cursor means the click would place or swap an item into the
                    // chest. An empty cursor only picks items up.
                    if (cursor != null && cursor.getType() != Material.AIR) {
                        event.setCancelled(true);
                        Player player = (Player) event.getWhoClicked();
                        player.sendMessage(plugin.getMessage("item-cant-place"));
                        return;
                    }

                    // Allow taking items out (removal is fine)
                    return;
                }

                // If shift-clicking from player inventory to chest, block it
                if (event.isShiftClick()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Prevents placing fuel cans as blocks
     */
    @EventHandler
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (isFuelCan(item)) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles player consuming the fuel can item
     * Fuel cans are honey bottles that give negative effects when drunk
     */
    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!isFuelCan(event.getItem())) {
            return;
        }

        Player player = event.getPlayer();

        // Apply negative potion effects
        player.addPotionEffect(new PotionEffect(PotionEffectType.CONFUSION, 300, 0, false, true, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 1, false, true, true));

        // Poison with delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 1, false, true, true));
            }
        }, 1L);

        player.sendMessage(plugin.getMessage("fuel-can-consumed-warning"));
    }

    /**
     * Handles player interaction with beehives/bee nests using fuel cans
     * Fuel can should not interact with beehives
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Check if player is right-clicking a block
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        if (!isFuelCan(item)) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        Material type = block.getType();

        // Prevent fuel cans from interacting with beehives and bee nests
        if (type == Material.BEEHIVE || type == Material.BEE_NEST) {
            event.setCancelled(true);
        }
    }

    /**
     * Processes delivery orders for fuel cans or repair kits
     */
    public boolean handleDelivery(Player player, int amount, String itemType) {
        // Validate item type
        if (!itemType.equalsIgnoreCase("fuelcan") && !itemType.equalsIgnoreCase("repairkit")) {
            player.sendMessage(plugin.getMessage("invalid-item-type"));
            return false;
        }

        boolean isFuelCan = itemType.equalsIgnoreCase("fuelcan");

        // Check if fuel can system is enabled
        if (!fuelCanEnabled && isFuelCan) {
            player.sendMessage(plugin.translateColors("&cFuel can system is disabled!"));
            return false;
        }

        // Validate amount
        if (amount <= 0 || amount > maxDeliveryAmount) {
            player.sendMessage(plugin.getMessage("fuelcan-invalid-amount", "max", String.valueOf(maxDeliveryAmount)));
            return false;
        }

        // Check cooldown
        UUID playerId = player.getUniqueId();
        if (deliveryCooldowns.containsKey(playerId)) {
            long lastDelivery = deliveryCooldowns.get(playerId);
            // Integer division truncates to whole seconds. With a 60 s cooldown and 59.9 s
            // elapsed, timeSince is 59 and remaining is 1.
            long timeSince = (System.currentTimeMillis() - lastDelivery) / 1000;
            long remaining = deliveryCooldownSeconds - timeSince;

            if (remaining > 0) {
                player.sendMessage(plugin.getMessage("fuelcan-delivery-cooldown", "time", String.valueOf(remaining)));
                return false;
            }
        }

        // Calculate cost
        double itemCost = isFuelCan ? fuelCanCost : plugin.getConfig().getDouble("freecarts.repair-kit.cost", 50.0);
        // Example with the defaults and 10 fuel cans: 50 + 25 * 10 = 300.
        double totalCost = deliveryCost + (itemCost * amount);

        // Check and deduct funds
        if (economy != null) {
            if (!economy.has(player, totalCost)) {
                player.sendMessage(plugin.getMessage("fuelcan-insufficient-funds", "cost", economy.format(totalCost)));
                return false;
            }

            economy.withdrawPlayer(player, totalCost);
            player.sendMessage(plugin.getMessage("fuelcan-payment-deducted", "cost", economy.format(totalCost)));
        }

        // Set cooldown
        deliveryCooldowns.put(playerId, System.currentTimeMillis());

        player.sendMessage(plugin.getMessage("fuelcan-delivery-ordered", "time", String.valueOf(deliveryDelaySeconds)));

        // Schedule delivery with delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the player has gone offline by then, no ghast spawns and the payment is refunded.
            if (player.isOnline()) {
                spawnDeliveryGhast(player, amount, itemType);
            } else if (economy != null) {
                economy.depositPlayer(player, totalCost);
            }
        }, deliveryDelaySeconds * 20L);

        return true;
    }

    /**
     * Spawns a delivery ghast that flies overhead and drops the delivery chest with a parachute
     */
    private void spawnDeliveryGhast(Player player, int amount, String itemType) {
        boolean isFuelCan = itemType.equalsIgnoreCase("fuelcan");
        String itemName = isFuelCan ? "Fuel" : "Repair Kit";

        // Calculate spawn location and direction
        Location playerLoc = player.getLocation();
        // The view direction includes pitch, and Y is replaced below, so the horizontal distance
        // shrinks when looking up or down. At 45 degrees and a distance of 20, the ghast appears
        // about 14 blocks away horizontally.
        org.bukkit.util.Vector direction = playerLoc.getDirection().normalize();

        // Spawn ghast the configured distance in front of player
        direction.multiply(deliverySpawnDistance);
        Location spawnLoc = playerLoc.clone().add(direction);

        // Spawn ghast 40 blocks high
        spawnLoc.setY(playerLoc.getY() + 40);

        // Spawn ghast entity
        Ghast ghast = (Ghast) player.getWorld().spawnEntity(spawnLoc, EntityType.GHAST);
        // With AI and gravity off, the ghast moves only through the teleports in the tasks below.
        ghast.setAI(false);
        ghast.setGravity(false);
        ghast.setInvulnerable(true);
        ghast.setCustomName(plugin.translateColors("&6" + itemName + " Delivery"));
        ghast.setCustomNameVisible(true);
        ghast.setSilent(true);

        // Calculate target drop location (above player)
        Location targetLoc = playerLoc.clone().add(0, 20, 0);

        // Fly ghast over and above player
        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds

            @Override
            public void run() {
                // The drop happens after maxTicks, or early if the player leaves. If the ghast
                // itself is gone, nothing is dropped.
                if (ticks >= maxTicks || !ghast.isValid() || !player.isOnline()) {
                    // Drop delivery chest with parachute
                    if (ghast.isValid()) {
                        dropDeliveryWithParachute(player, amount, ghast.getLocation(), itemType);

                        // Animate ghast flying away
                        animateGhastDeparture(ghast, direction);
                    }
                    cancel();
                    return;
                }

                // Linear path from spawnLoc to targetLoc. At tick 50 the ghast is halfway, for
                // example 30 blocks above the player when going from +40 to +20.
                double progress = ticks / (double) maxTicks;
                Location newLoc = spawnLoc.clone().add(
                    (targetLoc.getX() - spawnLoc.getX()) * progress,
                    (targetLoc.getY() - spawnLoc.getY()) * progress,
                    (targetLoc.getZ() - spawnLoc.getZ()) * progress
                );

                // Make ghast face forward direction (towards player)
                org.bukkit.util.Vector toPlayer = playerLoc.toVector().subtract(newLoc.toVector());
                Location facingLoc = newLoc.clone();
                facingLoc.setDirection(toPlayer);

                ghast.teleport(facingLoc);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Animates ghast departing by increasing forward speed and hiding its name
     */
    private void animateGhastDeparture(Ghast ghast, org.bukkit.util.Vector exitDirection) {
        Location startLoc = ghast.getLocation();

        // Normalize exit direction
        org.bukkit.util.Vector normalizedDir = exitDirection.clone().normalize();

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds
            final double maxHorizontalSpeed = 0.6;
            final double maxVerticalSpeed = 0.4; // Ascend

            @Override
            public void run() {
                if (!ghast.isValid()) {
                    cancel();
                    return;
                }

                // Quadratic ease-in: at progress 0.5 the speed is 0.15 horizontally and 0.1
                // vertically per tick, rising to 0.6 and 0.4 at the end.
                double progress = ticks / (double) maxTicks;

                // Constantly increasing speed (quadratic curve)
                double ease = progress * progress;
                double horizontalSpeed = maxHorizontalSpeed * ease;
                double verticalSpeed = maxVerticalSpeed * ease;

                // Move forward: continuously increasing horizontal + vertical speed
                Location newLoc = ghast.getLocation().add(
                    normalizedDir.getX() * horizontalSpeed,
                    verticalSpeed,
                    normalizedDir.getZ() * horizontalSpeed
                );

                // Make ghast face forward direction
                Location facingLoc = newLoc.clone();
                facingLoc.setDirection(normalizedDir);
                ghast.teleport(facingLoc);

                // Gradually fade out (last 50% of animation)
                if (progress > 0.5) {
                    // At progress 0.75 fade is 0.5. The name is hidden once fade is 0.1 or less,
                    // that is, from progress 0.95 onward.
                    double fade = 1.0 - ((progress - 0.5) * 2); // 0.5 to 1.0 -> 1.0 to 0.0
                    if (fade < 0.0) fade = 0.0;

                    // Hide the name once mostly faded
                    ghast.setCustomNameVisible(fade > 0.1);
                }

                // The post-increment compares the old value, so the task runs 101 times (ticks
                // 0..100) before the ghast is removed.
                if (ticks++ >= maxTicks) {
                    ghast.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawns a delivery minecart chest with chicken parachutes
     */
    private void dropDeliveryWithParachute(Player player, int amount, Location dropLocation, String itemType) {
        boolean isFuelCan = itemType.equalsIgnoreCase("fuelcan");
        String itemName = isFuelCan ? "Fuel" : "Repair Kit";

        Location startLoc = dropLocation.clone();
        Location groundLoc = startLoc.clone();
        // Ground height is sampled once, at the drop point's X/Z. Terrain changes during the fall
        // are not tracked.
        groundLoc.setY(player.getWorld().getHighestBlockYAt(groundLoc) + 1);

        // Spawn actual minecart with chest
        org.bukkit.entity.minecart.StorageMinecart chest = (org.bukkit.entity.minecart.StorageMinecart)
            player.getWorld().spawnEntity(startLoc, VersionUtil.CHEST_MINECART);
        chest.setCustomName(plugin.translateColors("&6" + itemName + " Delivery"));
        chest.setCustomNameVisible(false); // Hide name while falling
        chest.setInvulnerable(true); // Prevent minecart breaking
        // Gravity is off so that only the scripted descent below moves the chest.
        chest.setGravity(false); // Disable gravity for manual control

        // Tag as delivery chest for despawn
        NamespacedKey deliveryKey = new NamespacedKey(plugin, "delivery_chest");
        // This tag is what onInventoryClick and cleanupAllDeliveryChests use to recognise delivery
        // chests.
        chest.getPersistentDataContainer().set(deliveryKey, VersionUtil.BOOLEAN, true);

        // Add items to chest
        if (isFuelCan) {
            for (int i = 0; i < amount; i++) {
                chest.getInventory().addItem(createFuelCanItem());
            }
        } else {
            for (int i = 0; i < amount; i++) {
                chest.getInventory().addItem(plugin.getHealthHandler().createRepairKit());
            }
        }

        // Spawn 4 chicken leash points around chest
        org.bukkit.entity.Chicken[] parachuteChickens = new org.bukkit.entity.Chicken[4];
        double radius = 2.5;

        // Four chickens at 0, 90, 180 and 270 degrees with radius 2.5 give offsets (2.5,0),
        // (0,2.5), (-2.5,0) and (0,-2.5), each 2 blocks above the chest.
        for (int i = 0; i < 4; i++) {
            double angle = (Math.PI / 2) * i;
            double xOffset = Math.cos(angle) * radius;
            double zOffset = Math.sin(angle) * radius;

            Location chickenLoc = startLoc.clone().add(xOffset, 2, zOffset);
            org.bukkit.entity.Chicken chicken = (org.bukkit.entity.Chicken)
                player.getWorld().spawnEntity(chickenLoc, EntityType.CHICKEN);

            chicken.setAI(false);
            chicken.setGravity(false);
            chicken.setInvulnerable(true);
            chicken.setSilent(true);
            chicken.setCustomName(plugin.translateColors("&e✦")); // Subtle marker
            chicken.setCustomNameVisible(true);

            // Leash chicken to chest
            chicken.setLeashHolder(chest);

            parachuteChickens[i] = chicken;
        }

        // Animate chest falling with gentle descent (5 seconds)
        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds
            final double startY = startLoc.getY();
            final double endY = groundLoc.getY();

            @Override
            public void run() {
                // If the chest disappears mid-fall, the chickens are removed so they do not stay
                // floating.
                if (!chest.isValid()) {
                    // Remove parachute chickens if chest is gone
                    for (org.bukkit.entity.Chicken chicken : parachuteChickens) {
                        if (chicken != null && chicken.isValid()) {
                            chicken.remove();
                        }
                    }
                    cancel();
                    return;
                }

                // After 100 ticks the chest snaps to the sampled ground height and gravity is
                // restored.
                if (ticks >= maxTicks) {
                    // Landed - enable gravity and show name
                    chest.teleport(groundLoc);
                    chest.setCustomNameVisible(true);
                    chest.setGravity(true);

                    // Remove parachute chickens
                    for (org.bukkit.entity.Chicken chicken : parachuteChickens) {
                        if (chicken != null && chicken.isValid()) {
                            chicken.remove();
                        }
                    }

                    player.playSound(groundLoc, Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.8f);
                    player.sendMessage(plugin.getMessage("fuelcan-delivery-arrived", "amount", String.valueOf(amount)));

                    // Start despawn timer
                    startDespawnTimer(chest, player);

                    cancel();
                    return;
                }

                double progress = ticks / (double) maxTicks;
                // Ease-out: the descent is fast at first and slow near the ground. At progress
                // 0.5, 75% of the height has been covered.
                double easeProgress = 1 - Math.pow(1 - progress, 2);

                // Smooth Y descent
                double currentY = startY - ((startY - endY) * easeProgress);
                // X and Z are kept from the chest's current location; only Y follows the curve.
                Location newChestLoc = chest.getLocation();
                newChestLoc.setY(currentY);
                chest.teleport(newChestLoc);

                // Update chicken positions to follow the chest
                for (int i = 0; i < parachuteChickens.length; i++) {
                    if (parachuteChickens[i] != null && parachuteChickens[i].isValid()) {
                        double angle = (Math.PI / 2) * i;
                        double xOffset = Math.cos(angle) * radius;
                        double zOffset = Math.sin(angle) * radius;

                        Location chickenLoc = newChestLoc.clone().add(xOffset, 2, zOffset);
                        parachuteChickens[i].teleport(chickenLoc);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Starts despawn timer for delivery chest with hologram
     */
    private void startDespawnTimer(org.bukkit.entity.minecart.StorageMinecart chest, Player player) {
        Location chestLoc = chest.getLocation();

        // Create hologram armor stand
        org.bukkit.entity.ArmorStand timerHologram = (org.bukkit.entity.ArmorStand)
            player.getWorld().spawnEntity(chestLoc.clone().add(0, 1.5, 0), EntityType.ARMOR_STAND);

        timerHologram.setVisible(false);
        timerHologram.setGravity(false);
        timerHologram.setInvulnerable(true);
        timerHologram.setCustomNameVisible(true);
        timerHologram.setMarker(true);

        // Store chest UUID in hologram PDC for cleanup
        NamespacedKey holoKey = new NamespacedKey(plugin, "delivery_timer");
        // The chest's UUID is stored, but cleanupAllDeliveryChests matches holograms by the key's
        // presence alone.
        timerHologram.getPersistentDataContainer().set(holoKey, PersistentDataType.STRING, chest.getUniqueId().toString());

        // Timer logic - countdown
        final int totalSeconds = deliveryChestDespawnTime;
        new org.bukkit.scheduler.BukkitRunnable() {
            // The first run shows the full value; 300 displays as "5m 0s". Removal happens on the
            // run where secondsLeft reaches 0, which is totalSeconds seconds after the start.
            int secondsLeft = totalSeconds;

            @Override
            public void run() {
                // If either entity is gone, the countdown stops and any remaining hologram is
                // removed.
                if (!chest.isValid() || !timerHologram.isValid()) {
                    // Chest or hologram despawned by other means
                    if (timerHologram.isValid()) {
                        timerHologram.remove();
                    }
                    cancel();
                    return;
                }

                if (secondsLeft <= 0) {
                    // Time to despawn
                    if (chest.isValid()) {
                        chest.remove();
                    }
                    if (timerHologram.isValid()) {
                        timerHologram.remove();
                    }

                    if (player.isOnline()) {
                        player.sendMessage(plugin.getMessage("delivery-chest-removed"));
                    }

                    cancel();
                    return;
                }

                // Update hologram position to follow chest (if minecart is moving)
                if (chest.isValid()) {
                    Location newHoloLoc = chest.getLocation().clone().add(0, 1.5, 0);
                    timerHologram.teleport(newHoloLoc);
                }

                // Format time remaining
                String timeText;
                // For example, 75 seconds displays as "1m 15s".
                if (secondsLeft >= 60) {
                    int minutes = secondsLeft / 60;
                    int seconds = secondsLeft % 60;
                    timeText = plugin.translateColors("&cDespawns in &e" + minutes + "m " + seconds + "s");
                } else {
                    timeText = plugin.translateColors("&cDespawns in &e" + secondsLeft + "s");
                }

                timerHologram.setCustomName(timeText);

                secondsLeft--;
            }
        }.runTaskTimer(plugin, 0L, 20L); // Run every second
    }

    /**
     * Finds a minecart by UUID
     */
    private Minecart findCartById(UUID cartId) {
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
     * Cleans up all delivery chests and timer holograms
     */
    public void cleanupAllDeliveryChests() {
        // Only removed chests are counted for the log line; removed holograms are not.
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            // world.getEntities covers only loaded entities, so delivery chests in unloaded chunks
            // are not visited here.
            for (Entity entity : world.getEntities()) {
                // Remove delivery chests (minecarts with storage contents)
                if (entity instanceof org.bukkit.entity.minecart.StorageMinecart) {
                    org.bukkit.entity.minecart.StorageMinecart chest = (org.bukkit.entity.minecart.StorageMinecart) entity;

                    // Check if it's a delivery chest by PDC
                    NamespacedKey deliveryKey = new NamespacedKey(plugin, "delivery_chest");
                    if (chest.getPersistentDataContainer().has(deliveryKey, VersionUtil.BOOLEAN)) {
                        entity.remove();
                        removed++;
                    }
                }

                // Remove delivery timer holograms
                if (entity instanceof org.bukkit.entity.ArmorStand) {
                    org.bukkit.entity.ArmorStand stand = (org.bukkit.entity.ArmorStand) entity;
                    NamespacedKey holoKey = new NamespacedKey(plugin, "delivery_timer");
                    if (stand.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING)) {
                        entity.remove();
                    }
                }
            }
        }

        if (removed > 0) {
            plugin.getLogger().info("Cleaned up " + removed + " delivery chest(s)");
        }
    }

    /**
     * Removes delivery entities and clears cooldowns
     */
    public void cleanup() {
        // Remove all delivery chests and timer holograms
        cleanupAllDeliveryChests();
        // Clearing the map resets every player's delivery cooldown.
        deliveryCooldowns.clear();
    }
}
