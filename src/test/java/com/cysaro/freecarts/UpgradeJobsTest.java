package com.cysaro.freecarts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.extra.StandInPackets;

class UpgradeJobsTest {

    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** Settings that make every upgrade level free (no item, no money). */
    private static Object[] freeUpgrades() {
        List<Object> settings = new ArrayList<>();
        for (String type : new String[] {"engine", "brake", "nitro", "storage"}) {
            for (int level = 1; level <= 4; level++) {
                settings.add("freecarts.upgrades." + type + ".level-" + level + ".material");
                settings.add("none");
                settings.add("freecarts.upgrades." + type + ".level-" + level + ".cost");
                settings.add(0.0);
            }
        }
        return settings.toArray();
    }

    private Minecart spawnCart(StandInPlayer player) {
        List<Minecart> before = List.copyOf(player.getWorld().getEntitiesByClass(Minecart.class));
        host.run(player, "freecart spawn");
        for (Minecart m : player.getWorld().getEntitiesByClass(Minecart.class)) {
            if (!before.contains(m)) return m;
        }
        return fail("no cart spawned");
    }

    private static void look(Player player, Minecart cart) {
        Location target = cart.getLocation().add(0, 0.35, 0);
        player.teleport(player.getLocation().setDirection(
                target.toVector().subtract(player.getEyeLocation().toVector())));
    }

    private static void click(Player player, int rawSlot) {
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), SlotType.CONTAINER,
                rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    /** Opens the cart menu by name and its upgrade menu. */
    private void openUpgrades(Player player, Minecart cart) {
        player.performCommand("freecart gui " + host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        click(player, 18);
        assertEquals(host.text("gui-upgrade"), player.getOpenInventory().getTitle());
    }

    /** Clicks the upgrade menu slots in turn, letting the menu reopen after each purchase. */
    private void buy(Player player, int... slots) {
        for (int slot : slots) {
            click(player, slot);
            host.tick(1);
        }
    }

    private static ItemStack slot(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    @Test
    void buyingALevelChecksPrerequisitesItemsAndMoneyThenTakesThem() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = spawnCart(alex);
        UUID id = cart.getUniqueId();
        openUpgrades(alex, cart);
        assertEquals(Material.FURNACE, slot(alex, 10).getType());
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "1"), slot(alex, 10).getItemMeta().getLore().get(0));
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "0"), slot(alex, 16).getItemMeta().getLore().get(0));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slot(alex, 31).getType(), "no storage button yet");

        click(alex, 12);
        assertEquals(host.text("upgrade-dont-meet-req"), TestHost.last(alex));
        click(alex, 10);
        assertEquals(host.text("upgrade-req-material", "amount", "16", "material", "Iron Ingot"), TestHost.last(alex));
        alex.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 20));
        click(alex, 10);
        assertEquals(host.text("upgrade-req-cost", "cost", "500.0"), TestHost.last(alex));
        assertEquals(20, alex.getInventory().getItem(0).getAmount(), "nothing taken on a refusal");

        host.server.economy().setBalance(alex.getUniqueId(), 600);
        click(alex, 10);
        assertEquals(host.text("upgrade-part-success", "type", "engine", "nextlevel", "2"), TestHost.last(alex));
        assertEquals(4, alex.getInventory().getItem(0).getAmount());
        assertEquals(100, host.server.economy().getBalance(alex.getUniqueId()), 1e-6);
        assertTrue(cart.getPersistentDataContainer().get(new NamespacedKey(host.plugin, "upgrades"),
                PersistentDataType.STRING).startsWith("2,1,0,0|"));
        host.tick(1);
        assertEquals(Material.IRON_BLOCK, slot(alex, 10).getType());
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "2"), slot(alex, 10).getItemMeta().getLore().get(0));
        assertEquals(1.1, host.plugin.getUpgradeHandler().getSpeedMultiplier(id), 1e-9);

        click(alex, 48);
        host.tick(1);
        assertEquals(host.text("main-gui-menu-name"), alex.getOpenInventory().getTitle());
    }

    @Test
    void levelsSpeedUpAndBrakeHarderAndNitroBoostsThenCoolsDown() throws Exception {
        host = TestHost.start(freeUpgrades());
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        Minecart cart = spawnCart(alex);
        Minecart bobsCart = spawnCart(bob);
        UUID id = cart.getUniqueId();

        // Nitro needs engine 3, which needs brakes 2, which need engine 2.
        openUpgrades(alex, cart);
        buy(alex, 14);
        assertEquals(host.text("upgrade-dont-meet-req"), TestHost.last(alex));
        buy(alex, 10, 12, 10, 14);
        CartUpgradeHandler upgrades = host.plugin.getUpgradeHandler();
        assertEquals(1, upgrades.getOrCreateUpgrades(id).nitroLevel);
        assertEquals(1.2, upgrades.getSpeedMultiplier(id), 1e-9);
        assertEquals(1.25, upgrades.getBrakeMultiplier(id), 1e-9);
        alex.closeInventory();

        // Driving forward (south) at 0.3 * 1.2; letting go keeps 1 - 0.1 * 1.25 of the speed a tick.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(alex, cart, EquipmentSlot.HAND));
        assertEquals(host.text("nitro-instructions"), TestHost.last(alex));
        StandInPackets.playerInput(alex, true, false, false, false, false, false);
        host.tick(1);
        assertEquals(0.36, cart.getVelocity().getZ(), 1e-9);
        StandInPackets.playerInput(alex, false, false, false, false, false, false);
        host.tick(1);
        assertEquals(0.36 * 0.875, cart.getVelocity().getZ(), 1e-9);

        // Jump fires the nitro: +0.5 for 6 s, then 60 s of cooldown from activation.
        StandInPackets.playerInput(alex, true, false, false, false, true, false);
        host.tick(1);
        assertEquals(host.text("upgrade-nitro-activated"), TestHost.last(alex));
        host.tick(1);
        assertEquals(0.3 * 1.7, cart.getVelocity().getZ(), 1e-9);
        StandInPackets.playerInput(alex, true, false, false, false, true, false);
        host.tick(1);
        String cooling = TestHost.last(alex);
        assertTrue(List.of("60", "59", "58").stream().anyMatch(
                s -> cooling.equals(host.text("upgrade-nitro-on-cooldown", "remaining", s))), cooling);
        host.tick(117);
        assertEquals(1.7, upgrades.getSpeedMultiplier(id), 1e-9);
        host.tick(1);
        assertEquals(host.text("upgrade-nitro-deactivated"), TestHost.last(alex));
        assertEquals(1.2, upgrades.getSpeedMultiplier(id), 1e-9);

        // A cart without nitro says so.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(bob, bobsCart, EquipmentSlot.HAND));
        StandInPackets.playerInput(bob, false, false, false, false, true, false);
        host.tick(1);
        assertEquals(host.text("upgrade-dont-have-nitro"), TestHost.last(bob));
    }

    @Test
    void storageIsSizedByLevelAndKeptOnTheCartAndInItsItem() throws Exception {
        host = TestHost.start(freeUpgrades());
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = spawnCart(alex);
        look(alex, cart);
        host.run(alex, "freecart storage");
        assertEquals(host.text("cart-no-storage"), TestHost.last(alex));

        openUpgrades(alex, cart);
        buy(alex, 10, 16);
        assertEquals(Material.CHEST, slot(alex, 31).getType());
        click(alex, 31);
        assertEquals(host.text("main-gui-storage-title-creation", "slots", "9"), alex.getOpenInventory().getTitle());
        Inventory storage = alex.getOpenInventory().getTopInventory();
        assertEquals(9, storage.getSize());
        storage.setItem(3, new ItemStack(Material.DIAMOND, 5));
        click(alex, 3);
        host.tick(1);
        alex.closeInventory();

        host.run(alex, "freecart storage");
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getOpenInventory().getTopInventory().getItem(3));
        alex.closeInventory();

        // Storage 2 (after brakes 2 and engine 3) has 18 slots; the cart menu's chest opens it.
        openUpgrades(alex, cart);
        buy(alex, 12, 10, 16);
        host.run(alex, "freecart gui " + host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        click(alex, 26);
        assertEquals(18, alex.getOpenInventory().getTopInventory().getSize());
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getOpenInventory().getTopInventory().getItem(3));
        alex.closeInventory();

        // Picked up and placed again, the new cart has the same storage.
        host.run(alex, "freecart pick");
        assertFalse(cart.isValid());
        ItemStack item = alex.getInventory().getItemInMainHand();
        assertEquals(Material.MINECART, item.getType());
        Location ground = alex.getLocation().add(0, -1, 3);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, item,
                ground.getBlock(), BlockFace.UP, EquipmentSlot.HAND));
        Minecart placed = alex.getWorld().getEntitiesByClass(Minecart.class).iterator().next();
        look(alex, placed);
        host.run(alex, "freecart storage");
        Inventory again = alex.getOpenInventory().getTopInventory();
        assertEquals(18, again.getSize());
        assertEquals(new ItemStack(Material.DIAMOND, 5), again.getItem(3));
    }
}
