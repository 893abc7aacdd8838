/*
 * Tests the cart upgrade menu end to end: each test starts a TestHost, joins players, spawns carts
 * and reaches the upgrade menu through the cart menu, then clicks its slots and checks chat lines,
 * menu icons, the cart's persistent data and the upgrade handler's multipliers. The menu slots
 * used are 10 engine, 12 brakes, 14 nitro and 16 storage, with 31 for the storage button and 48
 * for going back. A purchase reopens the menu a tick later, so code that clicks again ticks first.
 * Each test stores its host in the shared field so that stop closes it.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.title;
import static com.cysaro.freecarts.TestHost.top;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

class UpgradeJobsTest {

    /**
     * Null when a test fails before TestHost.start returns; stop then has nothing to close.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** Settings that make every upgrade level free (no item, no money). */
    private static Object[] freeUpgrades() {
        // Four types times four levels, each with a material and a cost pair, give 64 entries,
        // which the TestHost constructor reads two at a time as path and value.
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

    /** Opens the cart menu by name and its upgrade menu. */
    private void openUpgrades(Player player, Minecart cart) {
        player.performCommand("freecart gui " + host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        // Slot 18 of the cart menu opens the upgrade menu; the title check stops the test here if
        // that layout changes.
        click(player, 18);
        assertEquals(host.text("gui-upgrade"), title(player));
    }

    /** Clicks the upgrade menu slots in turn, letting the menu reopen after each purchase. */
    private void buy(Player player, int... slots) {
        for (int slot : slots) {
            click(player, slot);
            host.tick(1);
        }
    }

    @Test
    void buyingALevelChecksPrerequisitesItemsAndMoneyThenTakesThem() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        UUID id = cart.getUniqueId();
        openUpgrades(alex, cart);
        assertEquals(Material.FURNACE, top(alex, 10).getType());
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "1"), top(alex, 10).getItemMeta().getLore().get(0));
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "0"), top(alex, 16).getItemMeta().getLore().get(0));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top(alex, 31).getType(), "no storage button yet");

        // Brakes need engine 2, so this refusal shows that prerequisites are checked before items
        // and money.
        click(alex, 12);
        assertEquals(host.text("upgrade-dont-meet-req"), TestHost.last(alex));
        click(alex, 10);
        // 16 ingots are needed, so 20 are given, which leaves 20 - 16 = 4 after the purchase.
        assertEquals(host.text("upgrade-req-material", "amount", "16", "material", "Iron Ingot"), TestHost.last(alex));
        alex.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 20));
        click(alex, 10);
        assertEquals(host.text("upgrade-req-cost", "cost", "500.0"), TestHost.last(alex));
        assertEquals(20, alex.getInventory().getItem(0).getAmount(), "nothing taken on a refusal");

        // 600 covers the cost of 500, which leaves 600 - 500 = 100.
        host.server.economy().setBalance(alex.getUniqueId(), 600);
        click(alex, 10);
        assertEquals(host.text("upgrade-part-success", "type", "engine", "nextlevel", "2"), TestHost.last(alex));
        assertEquals(4, alex.getInventory().getItem(0).getAmount());
        assertEquals(100, host.server.economy().getBalance(alex.getUniqueId()), 1e-6);
        // The stored value starts with the engine's new level 2.
        assertTrue(cart.getPersistentDataContainer().get(host.key("upgrades"),
                PersistentDataType.STRING).startsWith("2,1,0,0|"));
        // After the reopen tick, the engine icon turns from furnace to iron block.
        host.tick(1);
        assertEquals(Material.IRON_BLOCK, top(alex, 10).getType());
        assertEquals(host.text("gui-upgrade-level", "currentLevel", "2"), top(alex, 10).getItemMeta().getLore().get(0));
        assertEquals(1.1, host.plugin.getUpgradeHandler().getSpeedMultiplier(id), 1e-9);

        // Slot 48 leads back to the main cart menu once a tick has passed.
        click(alex, 48);
        host.tick(1);
        assertEquals(host.text("main-gui-menu-name"), title(alex));
    }

    @Test
    void levelsSpeedUpAndBrakeHarderAndNitroBoostsThenCoolsDown() throws Exception {
        host = TestHost.start(freeUpgrades());
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        Minecart cart = host.spawnCart(alex);
        Minecart bobsCart = host.spawnCart(bob);
        UUID id = cart.getUniqueId();

        // Nitro needs engine 3, which needs brakes 2, which need engine 2.
        openUpgrades(alex, cart);
        buy(alex, 14);
        assertEquals(host.text("upgrade-dont-meet-req"), TestHost.last(alex));
        // These clicks buy engine 2, brakes 2, engine 3 and nitro 1, in the order the chain above
        // needs.
        buy(alex, 10, 12, 10, 14);
        CartUpgradeHandler upgrades = host.plugin.getUpgradeHandler();
        assertEquals(1, upgrades.getOrCreateUpgrades(id).nitroLevel);
        assertEquals(1.2, upgrades.getSpeedMultiplier(id), 1e-9);
        assertEquals(1.25, upgrades.getBrakeMultiplier(id), 1e-9);
        alex.closeInventory();

        // Driving forward (south) at 0.3 * 1.2; letting go keeps 1 - 0.1 * 1.25 of the speed a tick.
        rightClick(alex, cart);
        assertEquals(host.text("nitro-instructions"), TestHost.last(alex));
        host.input(alex, true, false, false, false, false, false);
        // Base speed 0.3 times engine multiplier 1.2 gives 0.36.
        assertEquals(0.36, cart.getVelocity().getZ(), 1e-9);
        host.input(alex, false, false, false, false, false, false);
        // 1 - 0.1 * 1.25 = 0.875, so 0.36 drops to 0.315.
        assertEquals(0.36 * 0.875, cart.getVelocity().getZ(), 1e-9);

        // Jump fires the nitro: +0.5 for 6 s, then 60 s of cooldown from activation.
        host.input(alex, true, false, false, false, true, false);
        assertEquals(host.text("upgrade-nitro-activated"), TestHost.last(alex));
        host.tick(1);
        // The nitro adds 0.5 to the multiplier: 1.2 + 0.5 = 1.7, so 0.3 * 1.7 = 0.51.
        assertEquals(0.3 * 1.7, cart.getVelocity().getZ(), 1e-9);
        host.input(alex, true, false, false, false, true, false);
        String cooling = TestHost.last(alex);
        // Any of three remaining-second values passes, allowing for the ticks that have already
        // run since activation.
        assertTrue(List.of("60", "59", "58").stream().anyMatch(
                s -> cooling.equals(host.text("upgrade-nitro-on-cooldown", "remaining", s))), cooling);
        // Ticks since activation come to 1 + 1 + 117 = 119, so the boost still holds; the next
        // tick is the 120th (6 s at 20 ticks a second) and ends it.
        host.tick(117);
        assertEquals(1.7, upgrades.getSpeedMultiplier(id), 1e-9);
        host.tick(1);
        assertEquals(host.text("upgrade-nitro-deactivated"), TestHost.last(alex));
        assertEquals(1.2, upgrades.getSpeedMultiplier(id), 1e-9);

        // A cart without nitro says so.
        rightClick(bob, bobsCart);
        // Bob's cart was never upgraded, so jumping reports that it has no nitro.
        host.input(bob, false, false, false, false, true, false);
        assertEquals(host.text("upgrade-dont-have-nitro"), TestHost.last(bob));
    }

    @Test
    void storageIsSizedByLevelAndKeptOnTheCartAndInItsItem() throws Exception {
        host = TestHost.start(freeUpgrades());
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        lookAt(alex, cart);
        host.run(alex, "freecart storage");
        assertEquals(host.text("cart-no-storage"), TestHost.last(alex));

        openUpgrades(alex, cart);
        // Engine 2 is enough for storage 1, after which the storage button turns from a gray pane
        // into a chest.
        buy(alex, 10, 16);
        assertEquals(Material.CHEST, top(alex, 31).getType());
        click(alex, 31);
        // Storage level 1 gives 9 slots.
        assertEquals(host.text("main-gui-storage-title-creation", "slots", "9"), title(alex));
        Inventory storage = alex.getOpenInventory().getTopInventory();
        assertEquals(9, storage.getSize());
        storage.setItem(3, new ItemStack(Material.DIAMOND, 5));
        click(alex, 3);
        host.tick(1);
        alex.closeInventory();

        host.run(alex, "freecart storage");
        // Reopening by command shows that the diamonds were kept.
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(alex, 3));
        // Steve (op) opens it at the same time: both see one set of items, so none is taken twice.
        StandInPlayer steve = host.join("Steve", true);
        lookAt(steve, cart);
        host.run(steve, "freecart storage");
        // Steve removes the diamonds in his view and Alex's view loses them too, so both players
        // see one set of items.
        steve.getOpenInventory().getTopInventory().setItem(3, null);
        steve.closeInventory();
        assertNull(top(alex, 3));
        // The diamonds go back so that the later checks on the larger storage and on the picked-up
        // item have something to find.
        alex.getOpenInventory().getTopInventory().setItem(3, new ItemStack(Material.DIAMOND, 5));
        alex.closeInventory();

        // Storage 2 (after brakes 2 and engine 3) has 18 slots; the cart menu's chest opens it.
        openUpgrades(alex, cart);
        // Brakes 2 and engine 3 come before storage 2; slot 26 of the cart menu then opens the
        // 18-slot storage with its contents kept.
        buy(alex, 12, 10, 16);
        host.run(alex, "freecart gui " + host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        click(alex, 26);
        assertEquals(18, alex.getOpenInventory().getTopInventory().getSize());
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(alex, 3));
        alex.closeInventory();

        // Picked up and placed again, the new cart has the same storage.
        host.run(alex, "freecart pick");
        // Picking up removes the cart entity and leaves a minecart item in the main hand.
        assertFalse(cart.isValid());
        ItemStack item = alex.getInventory().getItemInMainHand();
        assertEquals(Material.MINECART, item.getType());
        // The block one below and three blocks along z from the player receives the right-click
        // that places the cart from that item.
        Location ground = alex.getLocation().add(0, -1, 3);
        rightClick(alex, ground.getBlock());
        // The picked-up cart is gone, so the first cart found in the world is the newly placed
        // one.
        Minecart placed = alex.getWorld().getEntitiesByClass(Minecart.class).iterator().next();
        lookAt(alex, placed);
        host.run(alex, "freecart storage");
        Inventory again = alex.getOpenInventory().getTopInventory();
        assertEquals(18, again.getSize());
        assertEquals(new ItemStack(Material.DIAMOND, 5), again.getItem(3));
    }
}
