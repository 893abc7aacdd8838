/*
 * Runs a two-step minecart refuelling interaction. A tap on a station starts a particle line from
 * the station to the player and a distance watcher. A later tap on a cart turns that line into one
 * from the station to the cart and opens a 27-slot menu. Per-player state sits in four UUID-keyed
 * maps (nozzle sessions, pipe sessions, the tracked menu inventory and pending chat prompts),
 * while the plugin's refuel menu meta map carries the station and cart to the click and chat
 * handlers. Menu choices fill the tank, fill to half, or ask for a money amount in chat, which is
 * parsed on the chat thread and applied on the main thread. Vault charges apply only when a refuel
 * cost is set, an economy exists and the player lacks freecarts.fuel.infinite.
 */
package com.cysaro.freecarts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Controlador del pipeline completo de fuel.
 *
 * FASE 1: Player right-click en Fuel Station → sesión "nozzle activo" + partículas.
 * FASE 2: Player right-click en Minecart     → sesión "pipe conectado" + partículas + menú.
 * Desconexión: si el player se aleja de la estación más que el radio configurado
 * (freecarts.fuel.station-search-radius), las sesiones se cierran.
 *
 * Las partículas se dibujan client-side con player.spawnParticle().
 */
public class FuelStationRefuelMenu implements Listener {

    private final FreeCarts plugin;
    /**
     * Supplies per-cart fuel levels, the max level, the per-unit price, the cost switch and the
     * economy; every refuel path reads these again when it runs, not the values shown in the menu.
     */
    private final FuelHandler fuelHandler;

    /** player UUID → sesión de nozzle (esperando clic en carrito) */
    private final Map<UUID, NozzleSession> nozzleSessions = new HashMap<>();

    /** player UUID → sesión de menú abierto (pipe conectado) */
    private final Map<UUID, PipeSession> pipeSessions = new HashMap<>();

    /** player UUID → inventario abierto (para click detection) */
    private final Map<UUID, Inventory> openMenus = new HashMap<>();

    /** player UUID → sesión de chat (esperando cantidad de dinero) */
    private final Map<UUID, ChatSession> chatSessions = Collections.synchronizedMap(new HashMap<>());

    // ── Partículas ─────────────────────────────────────────────────────────
    private static final Particle PIPE_PARTICLE = resolvePipeParticle();

    /** Primera partícula disponible en orden de preferencia. */
    private static Particle resolvePipeParticle() {
        // Tried in order; valueOf throws IllegalArgumentException for a name the running server's
        // Particle enum lacks, so the first name that exists is used.
        String[] candidates = {"SMALL_FLAME", "FLAME", "SOUL_FIRE_FLAME", "PORTAL"};
        for (String name : candidates) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // siguiente
            }
        }
        return Particle.PORTAL;
    }

    // ── Constructor ─────────────────────────────────────────────────────────

    public FuelStationRefuelMenu(FreeCarts plugin, FuelHandler fuelHandler) {
        this.plugin      = plugin;
        this.fuelHandler = fuelHandler;
    }

    // ════════════════════════════════════════════════════════════════════════
    // FASE 1 — nozzle
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Se llama cuando el player hace right-click en la estación.
     * Activa el “pipe” de partículas desde la estación hasta el player.
     */
    public void startNozzleSession(Player player, Location stationLoc) {
        UUID uid = player.getUniqueId();

        // Si ya tiene una sesión de nozzle para la misma estación → cerrarla (toggle off)
        NozzleSession existing = nozzleSessions.get(uid);
        // Matching is by world and block coordinates, so a second tap on the same station block
        // toggles the nozzle off instead of restarting it.
        if (existing != null && locationsMatch(existing.stationLoc, stationLoc)) {
            cancelNozzleSession(uid);
            player.sendMessage(plugin.getMessage("refuel-pipe-retap"));
            return;
        }

        // Cancelar sesión anterior si existia
        cancelSession(uid);

        // The task handle is kept in the session so cancelNozzleSession can stop the repeating
        // particle draw; removing the map entry alone would leave it running.
        NozzleSession session = new NozzleSession(stationLoc,
                startNozzleParticleTask(player, stationLoc));
        // The session must be in the map before the watcher starts, because the watcher ends
        // itself when it finds no nozzle session for this station.
        nozzleSessions.put(uid, session);

        // Vigilacia de proximidad
        startProximityWatcher(player, stationLoc);

        player.sendMessage(plugin.getMessage("refuel-pipe-connected"));
        player.sendMessage(plugin.getMessage("refuel-click-cart"));
    }

    // ════════════════════════════════════════════════════════════════════════
    // FASE 2 — pipe conectado + menu
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Se llama cuando el player hace right-click en un carrito.
     * Si tiene nozzle session activo, activa las partículas pipe (station → carrito)
     * y abre el menú.
     */
    public boolean tryConnectCartAndOpenMenu(Player player, Minecart cart) {
        UUID uid = player.getUniqueId();
        // Removed, not just read, so the nozzle phase ends here; the nozzle proximity watcher then
        // finds no session and cancels itself. A false return means the player had no nozzle
        // active.
        NozzleSession nozzle = nozzleSessions.remove(uid);
        if (nozzle == null) return false;

        // The idle task is stopped by hand, since dropping the session from the map does not stop
        // its BukkitTask.
        nozzle.task.cancel(); // detener partículas del nozzle idle

        // Iniciar partículas pipe station → carrito
        BukkitTask pipeTask = startConnectedPipeTask(player, nozzle.stationLoc, cart);
        PipeSession pipeSession = new PipeSession(nozzle.stationLoc, cart, pipeTask);
        pipeSessions.put(uid, pipeSession);

        // Abrir menú de recarga
        openRefuelMenu(player, nozzle.stationLoc, cart);
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    // API pública
    // ════════════════════════════════════════════════════════════════════════

    public boolean hasNozzleSession(UUID uid) {
        return nozzleSessions.containsKey(uid);
    }

    public boolean hasPipeSession(UUID uid) {
        return pipeSessions.containsKey(uid);
    }

    public boolean hasAnySession(UUID uid) {
        return nozzleSessions.containsKey(uid) || pipeSessions.containsKey(uid);
    }

    /** Cierra el nozzle session (partículas) sin cerrar el menu. */
    public void cancelNozzleSession(UUID uid) {
        NozzleSession s = nozzleSessions.remove(uid);
        // Does nothing when the player has no nozzle session, so it can be called freely.
        if (s != null) s.task.cancel();
    }

    /** Cierra todo: nozzle particles, pipe particles, menu, sesiones de chat. */
    public void cancelSession(UUID uid) {
        // Clears every per-player map and stops both particle tasks, but it does not close the
        // player's inventory or drop the plugin's refuel menu meta; callers do those where needed.
        cancelNozzleSession(uid);
        PipeSession s = pipeSessions.remove(uid);
        if (s != null) s.task.cancel();
        // With the tracked inventory gone, onInventoryClick stops intercepting clicks in that
        // menu.
        openMenus.remove(uid);
        chatSessions.remove(uid);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Proximity watcher (nozzle phase)
    // ════════════════════════════════════════════════════════════════════════

    private void startProximityWatcher(Player player, Location stationLoc) {
        UUID uid = player.getUniqueId();
        // Radius defaults to 5.0 and is squared to compare with distanceSquared without a square
        // root; for example, radius 5 gives 25, and a player 6 blocks away gives 36, which
        // disconnects.
        double radius = plugin.getConfig().getDouble("freecarts.fuel.station-search-radius", 5.0);
        double radiusSq = radius * radius;

        // The Consumer form of runTaskTimer hands the lambda its own task so it can cancel itself;
        // the first check runs after 10 ticks, then every 10.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // This timer ends itself once no nozzle session for this station exists for the
            // player, whether through a cart click, a toggle, a cancel or a tap on another station.
            NozzleSession current = nozzleSessions.get(uid);
            if (current == null || !current.stationLoc.equals(stationLoc)) { task.cancel(); return; }
            // An offline player gets no message; only the nozzle session and this timer stop.
            if (!player.isOnline()) { cancelNozzleSession(uid); task.cancel(); return; }
            // Worlds are compared first because Bukkit's distanceSquared throws
            // IllegalArgumentException for locations in different worlds.
            if (!player.getWorld().equals(stationLoc.getWorld()) ||
                player.getLocation().distanceSquared(stationLoc) > radiusSq) {
                cancelNozzleSession(uid);
                player.sendMessage(plugin.getMessage("refuel-pipe-disconnected"));
                task.cancel();
            }
        }, 10L, 10L); // check every 0.5s
    }

    // ════════════════════════════════════════════════════════════════════════
    // Partículas
    // ════════════════════════════════════════════════════════════════════════

    private void startPipeProximityWatcher(Player player, Location stationLoc) {
        // Mirrors the nozzle watcher but tracks the pipe session opened with the menu, and on
        // disconnect it tears down everything, including any pending chat prompt.
        UUID uid = player.getUniqueId();
        double radius = plugin.getConfig().getDouble("freecarts.fuel.station-search-radius", 5.0);
        double radiusSq = radius * radius;

        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            PipeSession current = pipeSessions.get(uid);
            // Ends itself once the pipe session is gone, for example after a menu close without a
            // chat prompt or after a chat amount is processed.
            if (current == null || !current.stationLoc.equals(stationLoc)) { task.cancel(); return; }
            if (!player.isOnline()) { cancelSession(uid); task.cancel(); return; }
            if (!player.getWorld().equals(stationLoc.getWorld()) ||
                player.getLocation().distanceSquared(stationLoc) > radiusSq) {
                // cancelSession runs before closeInventory, so the close event that follows finds
                // no tracked menu and no chat session, and has nothing left to cancel.
                cancelSession(uid);
                player.closeInventory();
                player.sendMessage(plugin.getMessage("refuel-pipe-disconnected"));
                task.cancel();
            }
        }, 10L, 10L);
    }

    /** Idle pipe: estación → mano del player (cada 4 ticks). */
    private BukkitTask startNozzleParticleTask(Player player, Location stationLoc) {
        // Starts at once and redraws every 4 ticks, which is five times a second.
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // With the player offline, the session cancel also cancels this task through the
            // handle stored in the session.
            if (!player.isOnline()) { cancelNozzleSession(player.getUniqueId()); return; }
            // clone keeps the stored station location unchanged, since add mutates; +0.5 on x and
            // z centres the point on the block and +1.5 lifts it above.
            Location stationTop = stationLoc.clone().add(0.5, 1.5, 0.5);
            // The hand point is half a block along the look direction and one block up; a player
            // at (10, 64, 10) looking along +X gives (10.5, 65, 10).
            Location hand = player.getLocation()
                    .add(player.getLocation().getDirection().multiply(0.5))
                    .add(0, 1.0, 0);
            drawLine(player, stationTop, hand, PIPE_PARTICLE, 0.3);
        }, 0L, 4L);
    }

    /** Pipe conectado: estación → carrito (cada 4 ticks). */
    private BukkitTask startConnectedPipeTask(Player player, Location stationLoc, Minecart cart) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // An invalid cart (removed or dead) ends the whole session, which also cancels this
            // task via the pipe session's handle.
            if (!player.isOnline() || !cart.isValid()) {
                cancelSession(player.getUniqueId());
                return;
            }
            // The line ends 0.8 above the cart's location rather than at its base.
            Location to = cart.getLocation().add(0, 0.8, 0);
            Location start = stationLoc.clone().add(0.5, 1.5, 0.5);
            drawLine(player, start, to, PIPE_PARTICLE, 0.3);
        }, 0L, 4L);
    }

    /**
     * Dibuja una línea de partículas entre dos puntos usando player.spawnParticle().
     * Solo visible para ese player (client-side).
     */
    private void drawLine(Player player, Location a, Location b, Particle particle, double step) {
        // The line is split into floor(dist / step) + 1 segments and the loop draws both ends;
        // dist 2.0 with step 0.3 gives 7 segments and 8 particles about 0.286 apart.
        double dist = a.distance(b);
        // Coincident points draw nothing; points is at least 1, so the divisions below never
        // divide by zero.
        if (dist == 0) return;
        int points = (int) (dist / step) + 1;
        double dx = (b.getX() - a.getX()) / points;
        double dy = (b.getY() - a.getY()) / points;
        double dz = (b.getZ() - a.getZ()) / points;
        for (int i = 0; i <= points; i++) {
            Location p = a.clone().add(dx * i, dy * i, dz * i);
            // Count 1 with zero offsets and zero extra keeps each particle at its point;
            // spawnParticle on a Player sends it to that player only.
            player.spawnParticle(particle, p, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static boolean locationsMatch(Location a, Location b) {
        // A null world on a gives false; block coordinates are floored, so any point inside the
        // same block matches.
        return a.getWorld() != null && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    // ════════════════════════════════════════════════════════════════════════
    // Menú de recarga
    // ════════════════════════════════════════════════════════════════════════

    private void openRefuelMenu(Player player, Location stationLoc, Minecart cart) {
        String title = plugin.translateColors(plugin.getLang().getMessage("refuel-menu-title"));
        // Holder is null and the size is 27, which is three rows of nine; raw slots 0 to 26 belong
        // to this inventory.
        Inventory inv = Bukkit.createInventory(null, 27, title);

        UUID cartId = cart.getUniqueId();
        int currentFuel = fuelHandler.getCartFuelLevel(cartId);
        int maxFuel = fuelHandler.getMaxFuelLevel();
        // Zero or negative when the cart is at or above max, and the lore then shows that figure
        // as is.
        int needed = maxFuel - currentFuel; // unidades faltantes para llenar
        double costPerUnit = fuelHandler.getRefuelCostPerUnit();
        // Used for the lore only; each click handler recomputes cost from the current fuel level.
        double totalCost = needed * costPerUnit;

        Economy eco = fuelHandler.getEconomy();
        // Cost lines appear only with an economy and a refuel cost above zero; the per-unit price
        // is a separate value.
        boolean hasEco = eco != null && fuelHandler.getRefuelCost() > 0;
        boolean hasInfinite = player.hasPermission("freecarts.fuel.infinite");

        // Slot 11 — Llenar tanque
        ItemStack fillItem = makeItem(
                Material.LIME_DYE,
                plugin.getLang().getMessage("refuel-fill-title"),
                buildFillLore(player, needed, totalCost, hasEco, hasInfinite, eco));
        inv.setItem(11, fillItem);

        // Slot 13 — Poner en mitad (50%)
        int halfNeeded = (maxFuel / 2) - currentFuel;
        // halfNeeded uses integer division; max 101 with current 30 gives 50 - 30 = 20 units. At
        // or above half, a grey item with the already-half text takes the slot.
        if (halfNeeded > 0) {
            double halfCost = halfNeeded * costPerUnit;
            ItemStack halfItem = makeItem(
                    Material.YELLOW_DYE,
                    plugin.getLang().getMessage("refuel-half-title"),
                    buildFillLore(player, halfNeeded, halfCost, hasEco, hasInfinite, eco));
            inv.setItem(13, halfItem);
        } else {
            // The grey item is still clickable; doFillHalfTank rechecks and replies with the same
            // already-half message.
            ItemStack greyItem = makeItem(
                    Material.GRAY_DYE,
                    plugin.getLang().getMessage("refuel-half-title"),
                    Collections.singletonList(plugin.translateColors(plugin.getLang().getMessage("refuel-half-already"))));
            inv.setItem(13, greyItem);
        }

        // Slot 22 — Cerrar
        ItemStack closeItem = makeItem(
                Material.BARRIER,
                plugin.getLang().getMessage("refuel-close-title"),
                Collections.singletonList(plugin.getLang().getMessage("refuel-close-lore")));
        // makeItem translates the name and every lore line, so raw language strings can be passed
        // here.
        inv.setItem(22, closeItem);

        // Slot 15 — Llenados por cantidad de dinero
        ItemStack amountItem = makeItem(
                Material.GOLD_NUGGET,
                plugin.getLang().getMessage("refuel-amount-title"),
                Collections.singletonList(plugin.getLang().getMessage("refuel-amount-lore")));
        inv.setItem(15, amountItem);

        // Kept so onInventoryClick can tell this menu apart from any other inventory the player
        // opens.
        openMenus.put(player.getUniqueId(), inv);

        // Guardar contexto para callbacks
        plugin.getRefuelMenuMeta().put(player.getUniqueId(), new MenuMeta(stationLoc, cart));

        // Starts the pipe distance watcher only once the menu context is stored, just before the
        // menu is shown.
        startPipeProximityWatcher(player, stationLoc);
        // Opened last, so the tracking map and menu meta are in place before any click can arrive.
        player.openInventory(inv);
    }

    private List<String> buildFillLore(Player player, int needed, double totalCost,
                                       boolean hasEco, boolean hasInfinite, Economy eco) {
        List<String> lore = new ArrayList<>();
        Map<String, String> ph = new HashMap<>();
        ph.put("amount", String.valueOf(needed));
        // The cost line is used only when money is charged; infinite-permission holders and free
        // setups see the free line, both with the unit count as amount.
        if (hasEco && !hasInfinite) {
            ph.put("cost", eco.format(totalCost));
            lore.add(plugin.translateColors(plugin.getLang().getMessage("refuel-fill-lore-cost", ph)));
        } else {
            lore.add(plugin.translateColors(plugin.getLang().getMessage("refuel-fill-lore-free", ph)));
        }
        return lore;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Inventario eventos
    // ════════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uid = player.getUniqueId();
        Inventory tracked = openMenus.get(uid);
        if (tracked == null) return;
        // getInventory is the view's top inventory, so any click while this menu is open, even in
        // the player's own slots, is cancelled below.
        if (!event.getInventory().equals(tracked)) return;

        event.setCancelled(true);
        // Raw slots count the top inventory first, so 11, 13, 15 and 22 are the menu's own slots.
        int slot = event.getRawSlot();

        MenuMeta meta = plugin.getRefuelMenuMeta().get(uid);
        // Without meta the click is still cancelled, but no action runs.
        if (meta == null) return;

        if (slot == 11) {
            // Closing first fires the close handler, which ends the pipe session and its
            // particles; the refill then runs with the meta already read.
            player.closeInventory();
            doFillTank(player, meta);
        } else if (slot == 13) {
            player.closeInventory();
            doFillHalfTank(player, meta);
        } else if (slot == 22) {
            // Closing alone ends the pipe session through onInventoryClose.
            player.closeInventory();
        } else if (slot == 15) {
            // Guardar sesión de chat: esperando cantidad de dinero
            openChatInput(player, meta);
            // The chat session is registered before the close, because onInventoryClose keeps the
            // pipe session alive only when a chat session already exists.
            player.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uid = player.getUniqueId();
        // Tracking is dropped on every close of any inventory by this player.
        openMenus.remove(uid);
        // No cancelar pipe session si el player tiene una chat session activa
        if (!chatSessions.containsKey(uid)) {
            // The plugin's refuel menu meta is left in place here; only onPlayerQuit removes it.
            PipeSession pipe = pipeSessions.remove(uid);
            if (pipe != null) pipe.task.cancel();
            cancelNozzleSession(uid);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears all session state and the stored menu meta, so no task or prompt outlives the
        // player.
        cancelSession(event.getPlayer().getUniqueId());
        plugin.getRefuelMenuMeta().remove(event.getPlayer().getUniqueId());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Recarga
    // ════════════════════════════════════════════════════════════════════════

    private void doFillTank(Player player, MenuMeta meta) {
        UUID cartId = meta.cart.getUniqueId();
        int currentFuel = fuelHandler.getCartFuelLevel(cartId);
        int maxFuel = fuelHandler.getMaxFuelLevel();
        // Recomputed from the live level, since fuel may have changed between opening the menu and
        // clicking.
        int needed = maxFuel - currentFuel;

        if (needed <= 0) {
            player.sendMessage(plugin.getMessage("cart-fuel-full"));
            return;
        }

        double costPerUnit = fuelHandler.getRefuelCostPerUnit();
        double totalCost = needed * costPerUnit;
        Economy eco = fuelHandler.getEconomy();
        boolean hasInfinite = player.hasPermission("freecarts.fuel.infinite");

        // Charges only with a cost set, an economy present and no infinite permission; otherwise
        // the fill is free.
        if (fuelHandler.getRefuelCost() > 0 && eco != null && !hasInfinite) {
            // The balance is checked before withdrawPlayer, and a shortfall stops the refill with
            // nothing charged.
            if (!eco.has(player, totalCost)) {
                player.sendMessage(plugin.getMessage("insufficient-funds", "cost", eco.format(totalCost)));
                return;
            }
            eco.withdrawPlayer(player, totalCost);
            player.sendMessage(plugin.getMessage("fuel-payment", "cost", eco.format(totalCost)));
        }

        // Reached after payment or on the free path; the cart is set straight to max.
        fuelHandler.setCartFuelLevel(cartId, maxFuel);
        Map<String, String> ph = new HashMap<>();
        ph.put("old", String.valueOf(currentFuel));
        ph.put("new", String.valueOf(maxFuel));
        player.sendMessage(plugin.getMessage("refuel-success", ph));
        playRefuelSound(player, meta.stationLoc);
    }

    private void doFillHalfTank(Player player, MenuMeta meta) {
        UUID cartId = meta.cart.getUniqueId();
        int currentFuel = fuelHandler.getCartFuelLevel(cartId);
        int maxFuel = fuelHandler.getMaxFuelLevel();
        // Integer division; with max 100 and current 20, needed is 30 and the cart is set to 50.
        // The needed <= 0 check below means this never lowers fuel.
        int halfFuel = maxFuel / 2;
        int needed = halfFuel - currentFuel;

        if (needed <= 0) {
            player.sendMessage(plugin.getMessage("refuel-half-already"));
            return;
        }

        double costPerUnit = fuelHandler.getRefuelCostPerUnit();
        double totalCost = needed * costPerUnit;
        Economy eco = fuelHandler.getEconomy();
        boolean hasInfinite = player.hasPermission("freecarts.fuel.infinite");

        if (fuelHandler.getRefuelCost() > 0 && eco != null && !hasInfinite) {
            if (!eco.has(player, totalCost)) {
                player.sendMessage(plugin.getMessage("insufficient-funds", "cost", eco.format(totalCost)));
                return;
            }
            eco.withdrawPlayer(player, totalCost);
            player.sendMessage(plugin.getMessage("fuel-payment", "cost", eco.format(totalCost)));
        }

        fuelHandler.setCartFuelLevel(cartId, halfFuel);
        Map<String, String> ph = new HashMap<>();
        ph.put("old", String.valueOf(currentFuel));
        ph.put("new", String.valueOf(halfFuel));
        player.sendMessage(plugin.getMessage("refuel-success", ph));
        playRefuelSound(player, meta.stationLoc);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Chat input (cantidad de dinero)
    // ════════════════════════════════════════════════════════════════════════

    private void openChatInput(Player player, MenuMeta meta) {
        UUID uid = player.getUniqueId();
        // Replaces any earlier prompt; only the next chat message from this player is captured.
        chatSessions.put(uid, new ChatSession(meta));
        player.sendMessage(plugin.translateColors(plugin.getLang().getMessage("chat-input-prompt")));
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uid = player.getUniqueId();
        // Removing under the synchronized map lets this async chat thread claim the prompt once;
        // later messages pass through as normal chat.
        ChatSession session = chatSessions.remove(uid);
        if (session == null) return; // Chat normal, no interceptar

        event.setCancelled(true); // Cancelar para que no aparezca en el chat global

        String input = event.getMessage().trim();
        // Matched after trim and case-insensitively.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.translateColors(plugin.getLang().getMessage("chat-input-cancelled")));
            // cancelSession runs on the main thread because it stops tasks and touches the plain
            // HashMaps that main-thread code uses.
            Bukkit.getScheduler().runTask(plugin, () -> cancelSession(uid));
            return;
        }

        double entered;
        try {
            // parseDouble accepts forms such as 12.5 or 1e2; anything else ends the whole session
            // with the invalid message.
            entered = Double.parseDouble(input);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.translateColors(plugin.getLang().getMessage("chat-input-invalid")));
            Bukkit.getScheduler().runTask(plugin, () -> cancelSession(uid));
            return;
        }

        // Zero and negative amounts end the session the same way as unparseable input.
        if (entered <= 0) {
            player.sendMessage(plugin.translateColors(plugin.getLang().getMessage("chat-input-invalid")));
            Bukkit.getScheduler().runTask(plugin, () -> cancelSession(uid));
            return;
        }

        final MenuMeta meta = session.meta;
        // Ejecutar en el hilo principal (el evento de chat es asíncrono)
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the player went offline, the quit handler has already cleared the sessions.
            if (!player.isOnline()) return;
            processAmountRefuel(player, meta, entered);
            // Runs after the refill whatever its outcome, ending the pipe particles; the pipe
            // watcher then cancels itself on its next run.
            cancelSession(uid);
        });
    }

    private void processAmountRefuel(Player player, MenuMeta meta, double enteredMoney) {
        UUID cartId = meta.cart.getUniqueId();
        int currentFuel = fuelHandler.getCartFuelLevel(cartId);
        int maxFuel = fuelHandler.getMaxFuelLevel();
        // Recomputed here because the level may have changed while the player was typing.
        int needed = maxFuel - currentFuel;

        if (needed <= 0) {
            player.sendMessage(plugin.getMessage("cart-fuel-full"));
            return;
        }

        double costPerUnit = fuelHandler.getRefuelCostPerUnit();
        double maxCostForTank = needed * costPerUnit;
        double actualCost = Math.min(enteredMoney, maxCostForTank);
        // Example: costPerUnit 2.0 and needed 50 give maxCostForTank 100; entering 15 gives
        // fuelToBuy 7 and actualCost 14, entering 500 is capped to 100 and buys all 50. With
        // costPerUnit 0 the whole remaining tank is bought.
        int fuelToBuy = costPerUnit > 0 ? (int)(actualCost / costPerUnit) : needed;
        // Zero when the amount is below one unit's price, for example 1.5 at 2.0 per unit.
        if (fuelToBuy <= 0) {
            player.sendMessage(plugin.getMessage("chat-input-invalid"));
            return;
        }
        // Only the whole units bought are charged.
        actualCost = fuelToBuy * costPerUnit;

        Economy eco = fuelHandler.getEconomy();
        boolean hasInfinite = player.hasPermission("freecarts.fuel.infinite");
        // The same charging rule as the menu fills, applied to the rounded-down cost.
        if (fuelHandler.getRefuelCost() > 0 && eco != null && !hasInfinite) {
            if (!eco.has(player, actualCost)) {
                player.sendMessage(plugin.getMessage("insufficient-funds", "cost", eco.format(actualCost)));
                return;
            }
            eco.withdrawPlayer(player, actualCost);
            player.sendMessage(plugin.getMessage("fuel-payment", "cost", eco.format(actualCost)));
        }

        // fuelToBuy never exceeds needed because the cost is capped, and min keeps the result at
        // or below max as well.
        int newFuel = Math.min(currentFuel + fuelToBuy, maxFuel);
        fuelHandler.setCartFuelLevel(cartId, newFuel);
        Map<String, String> ph = new HashMap<>();
        ph.put("old", String.valueOf(currentFuel));
        ph.put("new", String.valueOf(newFuel));
        player.sendMessage(plugin.getMessage("refuel-success", ph));
        playRefuelSound(player, meta.stationLoc);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Helpers
    // ════════════════════════════════════════════════════════════════════════

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        // The material's ItemMeta is replaced whole, with a translated display name and lore.
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.translateColors(name));

        // Translate color codes in lore entries
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(plugin.translateColors(line));
        }
        meta.setLore(coloredLore);

        item.setItemMeta(meta);
        return item;
    }

    private void playRefuelSound(Player player, Location loc) {
        // Any exception from playSound is swallowed so a sound problem never undoes or interrupts
        // a finished refill; only this player hears it, at the station.
        try {
            player.playSound(loc, Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1f);
        } catch (Exception ignored) {}
    }

    // ════════════════════════════════════════════════════════════════════════
    // Tipos internos
    // ════════════════════════════════════════════════════════════════════════

    public static class MenuMeta {
        /**
         * Public because it is stored in the plugin's refuel menu meta map; it holds the station
         * and cart that the click and chat handlers act on.
         */
        public final Location stationLoc;
        public final Minecart cart;
        MenuMeta(Location stationLoc, Minecart cart) {
            this.stationLoc = stationLoc;
            this.cart = cart;
        }
    }

    /**
     * Holds the tapped station and the idle particle task that must be cancelled when the nozzle
     * phase ends.
     */
    private static class NozzleSession {
        final Location stationLoc;
        final BukkitTask task;
        NozzleSession(Location stationLoc, BukkitTask task) {
            this.stationLoc = stationLoc;
            this.task = task;
        }
    }

    /**
     * Holds the station checked by the pipe watcher and the station-to-cart particle task that
     * cancelSession and onInventoryClose stop.
     */
    private static class PipeSession {
        final Location stationLoc;
        final Minecart cart;
        final BukkitTask task;
        PipeSession(Location stationLoc, Minecart cart, BukkitTask task) {
            this.stationLoc = stationLoc;
            this.cart = cart;
            this.task = task;
        }
    }

    /**
     * Wraps the menu meta captured when the money option was clicked, so the chat handler can
     * refuel the same cart.
     */
    private static class ChatSession {
        final MenuMeta meta;
        ChatSession(MenuMeta meta) { this.meta = meta; }
    }
}
