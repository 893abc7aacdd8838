/*
 * Tracks a health value for plugin-tagged minecarts and uses it in place of vanilla cart damage.
 * The value is kept in an in-memory map and mirrored into each cart's persistent data. Event
 * handlers turn projectile hits, melee attacks, explosions, hard landings and fuel-station crashes
 * into damageCart calls. damageCart applies a per-cart cooldown, lowers or zeroes the cart's max
 * speed through setCartHealth, and notifies riders. Short-lived string tags in lastDamageSource
 * pass information between handlers that fire for the same hit: the projectile and explosion
 * handlers write them and onVehicleDamage reads them. Repair kits restore full health on right
 * click, and settings are read in the constructor and again by reloadConfig.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.vehicle.VehicleBlockCollisionEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Riders either sit directly on the cart or sit on an armor stand that is itself the cart's
 * passenger, and the handlers check both layouts.
 */
public class CartHealthHandler implements Listener {
    private final FreeCarts plugin;
    /**
     * Cache of health by cart id. An entry is added whenever health is read from or written to a
     * cart, and getCartHealth falls back to persistent data when an entry is missing.
     */
    private final Map<UUID, Integer> cartHealthLevels;
    /**
     * Checked at the top of damageCart and most handlers, so false turns off all cart damage,
     * while onEntityDamage still scales rider fall damage.
     */
    boolean healthEnabled;
    private int maxHealth;
    private double speedReductionThreshold;
    private double speedReductionMultiplier;
    private int damageFromPlayer;
    private int damageFromEntity;
    private int damageFromArrow;
    private int damageFromExplosion;
    private int damageFromFall;
    private double fallDamageMultiplier;
    
    /**
     * Time in milliseconds of the last damage actually applied to each cart, compared against
     * damageCooldown.
     */
    private final Map<UUID, Long> lastDamageTimes = new java.util.HashMap<>();
    /**
     * Per-cart tag written by one handler for another: "arrow", "projectile", "explosion_handled",
     * "tnt" or "creeper".
     */
    private final Map<UUID, String> lastDamageSource = new java.util.HashMap<>();
    /**
     * Milliseconds. A hit landing within 700 ms of the previous applied hit is dropped, not
     * queued.
     */
    private final long damageCooldown = 700;
    /**
     * Fall distances at or below this cost the cart nothing and cancel the rider's fall damage.
     */
    private double safeFallHeight;
    /**
     * At or beyond this fall distance the cart loses all of its remaining health.
     */
    private double instantBreakHeight;
    private int maxFallDamage;
    /**
     * Materials a player must hold to damage a cart by hitting it. An empty list means players
     * never damage carts in melee.
     */
    private List<Material> allowedWeapons;

    public CartHealthHandler(FreeCarts plugin) {
        this.plugin = plugin;
        this.cartHealthLevels = new HashMap<>();
        loadConfig();
    }
    
    /**
     * Reads each setting, using a default when the key is absent. Weapon names are upper-cased
     * before lookup, so "diamond_sword" matches DIAMOND_SWORD, and unknown names are logged and
     * skipped instead of failing the load.
     */
    private void loadConfig() {
        healthEnabled = plugin.getConfig().getBoolean("freecarts.health.enabled", true);
        maxHealth = plugin.getConfig().getInt("freecarts.health.max-health", 100);
        speedReductionThreshold = plugin.getConfig().getDouble("freecarts.health.speed-reduction-threshold", 20.0);
        speedReductionMultiplier = plugin.getConfig().getDouble("freecarts.health.speed-reduction-multiplier", 0.5);
        damageFromPlayer = plugin.getConfig().getInt("freecarts.health.damage.player", 2);
        damageFromEntity = plugin.getConfig().getInt("freecarts.health.damage.entity", 1);
        damageFromArrow = plugin.getConfig().getInt("freecarts.health.damage.arrow", 4);
        damageFromExplosion = plugin.getConfig().getInt("freecarts.health.damage.explosion", 20);
        damageFromFall = plugin.getConfig().getInt("freecarts.health.damage.fall.min", 5);
        maxFallDamage = plugin.getConfig().getInt("freecarts.health.damage.fall.max", 25);
        fallDamageMultiplier = plugin.getConfig().getDouble("freecarts.physics.fall-damage-multiplier", 0.2);
        safeFallHeight = plugin.getConfig().getDouble("freecarts.physics.safe-fall-height", 7.0);
        instantBreakHeight = plugin.getConfig().getDouble("freecarts.health.instant-break-fall-height", 11.0);
        allowedWeapons = plugin.getConfig().getStringList("freecarts.health.allowed-weapons").stream()
            .map(name -> {
                try {
                    return Material.valueOf(name.toUpperCase());
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in allowed-weapons: " + name);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Re-reads settings only. Cached health values are left as they are, so a lowered max-health
     * does not shrink existing carts until their health is next set.
     */
    public void reloadConfig() {
        loadConfig();
    }

    /**
     * Returns the cached value if there is one. Otherwise it searches all loaded worlds for the
     * cart, reads its persistent "cart_health" value and caches it. A cart that isn't loaded or
     * has no stored value reports maxHealth, and that default is not cached, so later calls search
     * again.
     */
    public int getCartHealth(UUID cartId) {
        if (cartHealthLevels.containsKey(cartId)) {
            return cartHealthLevels.get(cartId);
        }

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && cart.getUniqueId().equals(cartId)) {
                    NamespacedKey healthKey = new NamespacedKey(plugin, "cart_health");
                    
                    if (cart.getPersistentDataContainer().has(healthKey, PersistentDataType.INTEGER)) {
                        Integer health = cart.getPersistentDataContainer()
                                .get(healthKey, PersistentDataType.INTEGER);
                        
                        if (health != null) {
                            cartHealthLevels.put(cartId, health);
                            return health;
                        }
                    }
                    // Ids are unique, so the search stops at the first match even when that cart
                    // has no stored health.
                    break;
                }
            }
        }
        
        return maxHealth;
    }

    /**
     * Clamps to the range 0 to maxHealth, so -5 becomes 0 and 150 with a max of 100 becomes 100.
     * The cache is always updated; the persistent value and speed limit are written only if the
     * cart is found in a loaded world.
     */
    public void setCartHealth(UUID cartId, int health) {
        int clampedHealth = Math.max(0, Math.min(maxHealth, health));
        
        cartHealthLevels.put(cartId, clampedHealth);
        
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && cart.getUniqueId().equals(cartId)) {
                    NamespacedKey healthKey = new NamespacedKey(plugin, "cart_health");

                    cart.getPersistentDataContainer().set(
                            healthKey,
                            PersistentDataType.INTEGER,
                            clampedHealth
                    );

                    updateCartSpeed(cart, clampedHealth);
                    
                    break;
                }
            }
        }
    }

    /**
     * With threshold 20, multiplier 0.5 and base speed 1.0, health 15 gives max speed 0.5, health
     * 0 gives 0 and stops the cart, and health 50 gives 1.0. The base speed is read from config on
     * every call.
     */
    private void updateCartSpeed(Minecart cart, int health) {
        double baseMaxSpeed = plugin.getConfig().getDouble("freecarts.speed.max-speed", 1.0);
        
        if (health <= speedReductionThreshold && health > 0) {
            cart.setMaxSpeed(baseMaxSpeed * speedReductionMultiplier);
        } else if (health <= 0) {
            cart.setMaxSpeed(0);
            // Setting max speed to zero leaves the current velocity alone, so the velocity is also
            // zeroed to stop the cart at once.
            cart.setVelocity(cart.getVelocity().multiply(0));
        } else {
            cart.setMaxSpeed(baseMaxSpeed);
        }
    }

    /**
     * Applies damage unless health is off, the cart is already at zero, or the cooldown has not
     * passed since the last applied hit.
     */
    public void damageCart(UUID cartId, int amount, String source) {
        if (!healthEnabled) return;
        
        int currentHealth = getCartHealth(cartId);
        
        // A broken cart takes no further damage, so the destruction effects below play only once.
        if (currentHealth <= 0) return;

        long currentTime = System.currentTimeMillis();

        if (lastDamageTimes.containsKey(cartId)) {
            long lastDamageTime = lastDamageTimes.get(cartId);

            if (currentTime - lastDamageTime < damageCooldown) {
                return;
            }
        }

        // The timestamp is recorded before the health changes, so any other damage in the next 700
        // ms is ignored.
        lastDamageTimes.put(cartId, currentTime);

        // Caps the hit at the remaining health: 30 damage on a cart with 12 health removes 12 and
        // leaves 0.
        int cappedAmount = Math.min(amount, currentHealth);
        int newHealth = currentHealth - cappedAmount;

        setCartHealth(cartId, newHealth);

        // The cart is looked up again to play feedback. If it is not loaded, its health still
        // changes but no one is told.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart cart && cart.getUniqueId().equals(cartId)) {

                    // Riders on an armor stand seated on the cart and riders sitting directly on
                    // it both get the message and sound.
                    for (Entity cartPassenger : cart.getPassengers()) {
                        if (cartPassenger instanceof ArmorStand standVehicle) {
                            for (Entity passenger : standVehicle.getPassengers()) {
                                if (passenger instanceof Player player) {
                                    player.sendMessage(plugin.getMessage("cart-damaged"));
                                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                                }
                            }

                        } else if (cartPassenger instanceof Player player) {
                            player.sendMessage(plugin.getMessage("cart-damaged"));
                            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                        }
                    }

                    cart.getWorld().spawnParticle(
                            VersionUtil.BLOCK_PARTICLE,
                            cart.getLocation(),
                            10, 0.3, 0.3, 0.3, 0, Material.STONE.createBlockData()
                    );

                    // On destruction the cart stays in the world with zero speed. Riders are
                    // ejected, and the cart's cooldown and tag are cleared.
                    if (newHealth <= 0) {
                        cart.getWorld().playSound(cart.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1.0f, 0.5f);
                        
                        // Iterates over a copy because removePassenger changes the cart's
                        // passenger list.
                        for (Entity cartPassenger : new ArrayList<>(cart.getPassengers())) {
                            if (cartPassenger instanceof ArmorStand standVehicle) {
                                for (Entity passenger : standVehicle.getPassengers()) {
                                    if (passenger instanceof Player p) {
                                        p.sendMessage(plugin.getMessage("cart-destroyed"));
                                        standVehicle.removePassenger(p);
                                    }
                                }
                            } else if (cartPassenger instanceof Player p) {
                                p.sendMessage(plugin.getMessage("cart-destroyed"));
                                cart.removePassenger(p);
                            }
                        }
                        lastDamageTimes.remove(cartId);
                        lastDamageSource.remove(cartId);
                    }
                    
                    break;
                }
            }
        }
    }

    /**
     * Runs at MONITOR and only records. It tags the cart so that the VehicleDamageEvent for the
     * same hit is charged as an arrow or another projectile.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!healthEnabled) return;
        
        Entity hitEntity = event.getHitEntity();
        
        if (hitEntity instanceof Minecart cart) {
            if (!isFreecart(cart)) return;
            
            Projectile projectile = event.getEntity();
            
            if (projectile instanceof Arrow) {
                lastDamageSource.put(cart.getUniqueId(), "arrow");
            } else {
                lastDamageSource.put(cart.getUniqueId(), "projectile");
            }
            
            // The tag lives for two ticks, so a later melee hit isn't counted as a projectile hit.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                lastDamageSource.remove(cart.getUniqueId());
            }, 2L);
        }
    }
    
    /**
     * While health is on, vanilla damage to a freecart is cancelled here, so the cart loses health
     * through damageCart rather than through the vanilla damage counter.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVehicleDamage(VehicleDamageEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart)) return;
        if (!isFreecart(cart)) return;
        if (!healthEnabled) return;
        
        event.setCancelled(true);
        
        UUID cartId = cart.getUniqueId();
        Entity attacker = event.getAttacker();
        
        // Damage with no attacker goes no further. Falls and explosions reach damageCart through
        // their own handlers.
        if (attacker == null) return;
        
        String damageSource = lastDamageSource.get(cartId);
        
        if (damageSource != null) {
            // Set by the explosion handlers, which have already applied scaled damage for this
            // blast.
            if (damageSource.equals("explosion_handled")) {
                return;
            }
            
            if (damageSource.equals("arrow")) {
                lastDamageSource.remove(cartId);
                damageCart(cartId, damageFromArrow, "arrow");
                return;
            } else if (damageSource.equals("projectile")) {
                lastDamageSource.remove(cartId);
                // Projectiles other than arrows use a fixed 3 damage, with no config key.
                damageCart(cartId, 3, "projectile");
                return;
            }
        }
        
        // A player hit counts only when the item in the main hand is in the allowed-weapons list.
        if (attacker instanceof Player player) {
            ItemStack item = player.getInventory().getItemInMainHand();
            if (item != null && allowedWeapons.contains(item.getType())) {
                damageCart(cartId, damageFromPlayer, "player");
            }
        } else if (attacker instanceof LivingEntity && !(attacker instanceof org.bukkit.entity.Creeper)) {
            damageCart(cartId, damageFromEntity, "entity");
        }
    }
    
    /**
     * Records whether primed TNT or a creeper hurt the cart. It only writes the tag and leaves the
     * event itself unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Minecart cart)) return;
        if (!isFreecart(cart)) return;
        if (!healthEnabled) return;
        
        Entity damager = event.getDamager();
        
        if (damager instanceof org.bukkit.entity.TNTPrimed) {
            lastDamageSource.put(cart.getUniqueId(), "tnt");
        } else if (damager instanceof org.bukkit.entity.Creeper) {
            lastDamageSource.put(cart.getUniqueId(), "creeper");
        }
    }

    /**
     * Handles a rider's fall damage. The cart's own fall distance, not the player's, decides the
     * outcome, and the rider may sit on the cart or on an armor stand it carries.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        
        Entity vehicle = player.getVehicle();
        Minecart cart = null;

        if (vehicle instanceof ArmorStand stand) {
            Entity standVehicle = stand.getVehicle();
            if (standVehicle instanceof Minecart minecart && isFreecart(minecart)) {
                cart = minecart;
            }
        } else if (vehicle instanceof Minecart minecart && isFreecart(minecart)) {
            cart = minecart;
        }
        
        if (cart == null) return;
        
        double originalDamage = event.getDamage();

        if (originalDamage <= 0) return;
        
        float fallDistance = cart.getFallDistance();

        // A landing within the safe height cancels the rider's damage entirely and costs the cart
        // nothing.
        if (fallDistance <= safeFallHeight) {
            event.setCancelled(true);
            return;
        }
        
        if (healthEnabled) {
            UUID cartId = cart.getUniqueId();
            int currentHealth = getCartHealth(cartId);
            
            // The cart loses the amount from calculateFallDamage, and the rider's damage is
            // scaled: 10 damage with multiplier 0.2 becomes 2, and a multiplier of zero or below
            // cancels it.
            int fallDamage = calculateFallDamage(fallDistance, currentHealth);
            
            damageCart(cartId, fallDamage, "fall");
            
            if (fallDamageMultiplier <= 0.0) {
                event.setCancelled(true);
            } else {
                double modifiedDamage = originalDamage * fallDamageMultiplier;
                event.setDamage(modifiedDamage);
            }
        } else {
            if (fallDamageMultiplier <= 0.0) {
                event.setCancelled(true);
            } else {
                double modifiedDamage = originalDamage * fallDamageMultiplier;
                event.setDamage(modifiedDamage);
            }
        }
    }
    
    /**
     * Makes two passes over freecarts within 6 blocks. The first tags each one explosion_handled
     * so that onVehicleDamage ignores the blast's own damage event. The second applies damage that
     * falls off linearly with distance: with explosion damage 20, a cart 3 blocks away takes 20 ×
     * (1 − 3/6) = 10, while at 5.8 blocks the result truncates to 0 and is skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!healthEnabled) return;
        
        Location explosionLoc = event.getLocation();
        Entity exploder = event.getEntity();
        String explosionSource = "explosion";
        
        if (exploder instanceof org.bukkit.entity.TNTPrimed) {
            explosionSource = "tnt";
        } else if (exploder instanceof org.bukkit.entity.Creeper) {
            explosionSource = "creeper";
        }
        
        // Fixed radius, independent of the blast's actual power.
        double explosionRadius = 6.0;
        
        List<UUID> affectedCarts = new ArrayList<>();
        
        // getNearbyEntities searches a box, so the distance check trims it to a sphere. A cart
        // near a box corner, about 10.4 blocks away, is excluded.
        for (Entity entity : explosionLoc.getWorld().getNearbyEntities(explosionLoc, explosionRadius, explosionRadius, explosionRadius)) {
            if (entity instanceof Minecart cart && isFreecart(cart)) {
                double distance = explosionLoc.distance(cart.getLocation());
                if (distance <= explosionRadius) {
                    affectedCarts.add(cart.getUniqueId());
                    lastDamageSource.put(cart.getUniqueId(), "explosion_handled");
                }
            }
        }
        
        for (Entity entity : explosionLoc.getWorld().getNearbyEntities(explosionLoc, explosionRadius, explosionRadius, explosionRadius)) {
            if (entity instanceof Minecart cart && isFreecart(cart)) {
                double distance = explosionLoc.distance(cart.getLocation());
                if (distance <= explosionRadius) {
                    double damageMultiplier = 1.0 - (distance / explosionRadius);
                    // The cooldown in damageCart still applies, so a cart hit within the last 700
                    // ms takes nothing from the blast.
                    int scaledDamage = (int)(damageFromExplosion * damageMultiplier);
                    
                    if (scaledDamage > 0) {
                        damageCart(cart.getUniqueId(), scaledDamage, explosionSource);
                    }
                }
            }
        }
        
        // Tags are dropped after 5 ticks, after which later damage events for these carts are
        // handled normally again.
        for (UUID cartId : affectedCarts) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                lastDamageSource.remove(cartId);
            }, 5L);
        }
    }

    /**
     * Same two-pass logic as onEntityExplode, centred on the exploding block, with every hit
     * labelled block_explosion.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!healthEnabled) return;
        
        Location explosionLoc = event.getBlock().getLocation();
        double explosionRadius = 6.0;

        List<UUID> affectedCarts = new ArrayList<>();
        
        for (Entity entity : explosionLoc.getWorld().getNearbyEntities(explosionLoc, explosionRadius, explosionRadius, explosionRadius)) {
            if (entity instanceof Minecart cart && isFreecart(cart)) {
                double distance = explosionLoc.distance(cart.getLocation());
                if (distance <= explosionRadius) {
                    affectedCarts.add(cart.getUniqueId());
                    lastDamageSource.put(cart.getUniqueId(), "explosion_handled");
                }
            }
        }
        
        for (Entity entity : explosionLoc.getWorld().getNearbyEntities(explosionLoc, explosionRadius, explosionRadius, explosionRadius)) {
            if (entity instanceof Minecart cart && isFreecart(cart)) {
                double distance = explosionLoc.distance(cart.getLocation());
                if (distance <= explosionRadius) {
                    double damageMultiplier = 1.0 - (distance / explosionRadius);
                    int scaledDamage = (int)(damageFromExplosion * damageMultiplier);
                    
                    if (scaledDamage > 0) {
                        damageCart(cart.getUniqueId(), scaledDamage, "block_explosion");
                    }
                }
            }
        }

        for (UUID cartId : affectedCarts) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                lastDamageSource.remove(cartId);
            }, 5L);
        }
    }

    /**
     * Interaction fires once per hand, so only the main-hand event is handled and a kit is used
     * once per click.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Minecart cart)) return;
        
        if (!isFreecart(cart)) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        
        if (isRepairKit(item)) {
            // Cancelled so the right click doesn't also trigger the cart's default interaction.
            event.setCancelled(true);
            
            UUID cartId = cart.getUniqueId();
            int currentHealth = getCartHealth(cartId);
            
            // A cart at full health only gets a message, and the kit is kept.
            if (currentHealth >= maxHealth) {
                player.sendMessage(plugin.getMessage("cart-full-health"));
                return;
            }

            setCartHealth(cartId, maxHealth);

            // Consumes one kit; using the last one clears the hand.
            if (item.getAmount() > 1) {
                item.setAmount(item.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("old", String.valueOf(currentHealth));
            placeholders.put("new", String.valueOf(maxHealth));

            player.sendMessage(plugin.getMessage("cart-repaired", placeholders));

            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.2f);

            cart.getWorld().spawnParticle(VersionUtil.HAPPY_VILLAGER, cart.getLocation(),
                    20, 0.5, 0.5, 0.5, 0.1);
        }
    }

    /**
     * Builds an iron ingot marked with the repair_kit key. Name and lore come from messages, but
     * only the key makes the item a kit.
     */
    public ItemStack createRepairKit() {
        ItemStack repairKit = new ItemStack(Material.IRON_INGOT);
        ItemMeta meta = repairKit.getItemMeta();

        meta.setDisplayName(plugin.getMessage("repair-kit-item"));
        meta.setLore(Arrays.asList(
                plugin.getMessage("repair-kit-item-lore1"),
                plugin.getMessage("repair-kit-item-lore2"),
                plugin.translateColors("&7"),
                plugin.getMessage("repair-kit-item-lore3")));

        NamespacedKey key = new NamespacedKey(plugin, "repair_kit");
        meta.getPersistentDataContainer().set(key, VersionUtil.BOOLEAN, true);
        
        repairKit.setItemMeta(meta);
        return repairKit;
    }
    
    /**
     * Checks that the key is present, not its value, so renaming the item doesn't matter and a
     * plain iron ingot never counts.
     */
    private boolean isRepairKit(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        
        NamespacedKey key = new NamespacedKey(plugin, "repair_kit");
        return item.getItemMeta().getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }
    
    /**
     * A minecart counts as a freecart only when it carries the "freecart" key, and the handlers
     * ignore all other minecarts.
     */
    private boolean isFreecart(Minecart cart) {
        NamespacedKey key = new NamespacedKey(plugin, "freecart");
        return cart.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }

    /**
     * Interpolates linearly from min to max damage across the band between the safe and
     * instant-break heights. With 7, 11, 5 and 25, a 9-block fall is 2/4 = 0.5 of the way, so it
     * deals 5 + 20 × 0.5 = 15, and 11 blocks or more returns all remaining health.
     */
    private int calculateFallDamage(double fallDistance, int currentHealth) {
        if (fallDistance <= safeFallHeight) {
            return 0;
        }

        if (fallDistance >= instantBreakHeight) {
            return currentHealth;
        }

        double damageRange = instantBreakHeight - safeFallHeight;
        double fallRange = fallDistance - safeFallHeight;
        double percentage = fallRange / damageRange;

        int damage = (int)(damageFromFall + (maxFallDamage - damageFromFall) * percentage);

        // Clamps the truncated value to the range from min to max fall damage.
        return Math.max(damageFromFall, Math.min(maxFallDamage, damage));
    }
    
    /**
     * A freecart hitting a public fuel station with a velocity length of at least
     * collision-explosion-min-velocity (default 0.5) blows up the station and is destroyed. With
     * explosions disabled, nothing happens.
     */
    @EventHandler
    public void onVehicleCollision(VehicleBlockCollisionEvent event) {
        if (!healthEnabled) return;

        if (!(event.getVehicle() instanceof Minecart cart)) return;
        
        if (!isFreecart(cart)) return;
        
        org.bukkit.block.Block block = event.getBlock();

        if (plugin.getFuelHandler() != null && plugin.getFuelHandler().isFuelStationPublic(block)) {
            double velocity = cart.getVelocity().length();
            
            double minVelocity = plugin.getConfig().getDouble("freecarts.fuel.explosion.collision-explosion-min-velocity", 0.5);
            
            if (velocity >= minVelocity) {
                Location stationLoc = block.getLocation();
                UUID cartId = cart.getUniqueId();
                boolean explosionEnabled = plugin.getConfig().getBoolean("freecarts.fuel.explosion.enabled", true);
                
                if (explosionEnabled) {
                    double explosionPower = plugin.getConfig().getDouble("freecarts.fuel.explosion.power", 5.0);
                    boolean breakBlocks = plugin.getConfig().getBoolean("freecarts.fuel.explosion.break-blocks", true);
                    boolean setFire = plugin.getConfig().getBoolean("freecarts.fuel.explosion.set-fire", true);

                    // The station is unregistered before the blast is created.
                    plugin.getFuelHandler().removeFuelStationForCollision(block);

                    // Offset by 0.5 on each axis to centre the explosion in the block.
                    stationLoc.getWorld().createExplosion(
                        stationLoc.clone().add(0.5, 0.5, 0.5),
                        (float)explosionPower,
                        setFire,
                        breakBlocks
                    );

                    // Every player inside a 20-block box around the station gets a warning.
                    for (Entity nearby : stationLoc.getWorld().getNearbyEntities(stationLoc, 20, 20, 20)) {
                        if (nearby instanceof Player p) {
                            p.sendMessage(plugin.getMessage("fuel-station-collision"));
                        }
                    }

                    // The colliding cart is dealt all of its remaining health. The damage cooldown
                    // is dropped first, so the station's own blast or an earlier hit can't save it.
                    int currentHealth = getCartHealth(cartId);
                    if (currentHealth > 0) {
                        lastDamageTimes.remove(cartId);
                        damageCart(cartId, currentHealth, "fuel_station_collision");
                    }
                }
            }
        }
    }
    
    /**
     * Forgets the in-memory state only; the persistent health stored on the entity is untouched.
     */
    public void removeCartHealthData(UUID cartId) {
        cartHealthLevels.remove(cartId);
        lastDamageTimes.remove(cartId);
        lastDamageSource.remove(cartId);
    }

    /**
     * Keeps data only for freecarts found among the loaded worlds' entities, so entries for carts
     * that are merely unloaded are dropped too and their health is read back from persistent data
     * later. Returns only the number of health entries removed.
     */
    public int cleanupOrphanedHealthData() {
        Set<UUID> existingCarts = new HashSet<>();
        
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    
                    if (entity.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
                        existingCarts.add(entity.getUniqueId());
                    }
                }
            }
        }
        
        Iterator<Map.Entry<UUID, Integer>> iterator = cartHealthLevels.entrySet().iterator();
        int removedCount = 0;
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            if (!existingCarts.contains(entry.getKey())) {
                iterator.remove();
                removedCount++;
            }
        }
        
        lastDamageTimes.entrySet().removeIf(entry -> !existingCarts.contains(entry.getKey()));
        lastDamageSource.entrySet().removeIf(entry -> !existingCarts.contains(entry.getKey()));
        
        return removedCount;
    }

    /**
     * Empties all three maps, while the persisted health stays on the entities.
     */
    public void cleanup() {
        this.cartHealthLevels.clear();
        this.lastDamageTimes.clear();
        this.lastDamageSource.clear();
    }
}
