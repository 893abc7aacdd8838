/*
 * Drives the cart menu as a player would: menus open by "freecart gui <name>" or by
 * sneak-right-clicking a cart, buttons are pressed by slot through TestHost.click, and chat
 * prompts are answered with player.chat. Most chat answers are checked only after host.tick(1),
 * and reopened submenus also need a tick before their contents are read. Each layout is checked as
 * a slot-to-material map without glass filler, so every test pins down which buttons the owner, a
 * rider, an admin or an outsider sees. Effects are read back from the ownership, fuel, health and
 * action-bar handlers and from the economy.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.title;
import static com.cysaro.freecarts.TestHost.top;
import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

class CartMenuJobsTest {

    /**
     * Started per test and closed afterwards so that no carts, menus or prompts carry over.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** The open menu's buttons (glass filler left out) by slot. */
    private static Map<Integer, Material> buttons(Player player) {
        // A TreeMap keeps the slots in order for readable failures; equality with Map.of compares
        // only the entries.
        Map<Integer, Material> result = new TreeMap<>();
        var top = player.getOpenInventory().getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            // Empty slots and gray glass filler are left out, so only real buttons count.
            if (item != null && item.getType() != GRAY_STAINED_GLASS_PANE) result.put(i, item.getType());
        }
        return result;
    }

    /**
     * Reads the lore of the button at the given slot in the open menu.
     */
    private static List<String> lore(Player player, int slot) {
        return top(player, slot).getItemMeta().getLore();
    }

    /**
     * The ownership handler's name is what the gui command takes as its argument.
     */
    private String name(Minecart cart) {
        return host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId());
    }

    /** Opens the cart menu by the cart's name and clicks the slots in turn. */
    private void openMenuAndClick(StandInPlayer player, String cartName, int... slots) {
        host.run(player, "freecart gui " + cartName);
        for (int slot : slots) {
            click(player, slot);
        }
    }

    @Test
    void menuOpensForOwnerRiderAndAdminWithTheirButtons() throws Exception {
        // The repair-kit cost override is what the delivery slip lore shows and what is charged
        // below.
        host = TestHost.start("freecarts.repair-kit.cost", 30.0);
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer eve = host.join("Eve", false);
        Minecart cart = host.spawnCart(alex);
        // Alex, as owner, adds Bob as a rider; the call returns true on success.
        assertTrue(host.plugin.getOwnershipHandler().addAuthorizedPlayer(cart.getUniqueId(), alex.getUniqueId(), bob.getUniqueId()));

        host.run(alex, "freecart gui " + name(cart));
        assertEquals(host.text("main-gui-menu-name"), title(alex));
        // The owner layout has nine buttons, among them rename at 14, access at 16 and customize
        // at 18.
        assertEquals(Map.of(4, BOOK, 10, LIME_DYE, 12, ENDER_CHEST, 14, NAME_TAG, 16, IRON_DOOR, 18, ANVIL, 20, COMPASS,
                22, BARRIER, 24, HOPPER), buttons(alex));
        // The info book shows the name, health and owner lines, with lore2 absent.
        assertEquals(List.of(host.text("main-gui-cart-info-lore1", "cartName", name(cart)),
                host.text("main-gui-cart-info-lore3", "cartHealth", "100"),
                host.text("main-gui-cart-info-lore4", "ownerName", "Alex")), lore(alex, 4));
        // The delivery slip shows the repair-kit price that is charged (freecarts.repair-kit.cost).
        assertEquals(host.text("main-gui-order-lore5", "repairkitCost", "30.0"), lore(alex, 12).get(5));

        // A rider opens it by sneak-right-clicking the cart.
        lookAt(bob, cart);
        bob.setSneaking(true);
        rightClick(bob, cart);
        // A rider sees the owner layout minus the buttons at 14, 16 and 18.
        assertEquals(Map.of(4, BOOK, 10, LIME_DYE, 12, ENDER_CHEST, 20, COMPASS, 22, BARRIER, 24, HOPPER), buttons(bob));

        host.run(steve, "freecart gui " + name(cart));
        // An admin's middle row holds takeover, transfer, refuel and repair buttons instead of the
        // owner's.
        assertEquals(Map.of(4, BOOK, 11, COMMAND_BLOCK, 12, WRITABLE_BOOK, 13, BLAZE_POWDER, 14, ANVIL, 20, COMPASS,
                22, BARRIER, 24, HOPPER), buttons(steve));

        // Anyone else is refused, by name, by sneak-click and by looking at the cart.
        host.run(eve, "freecart gui " + name(cart));
        assertEquals(host.text("gui-no-permission-access"), TestHost.last(eve));
        lookAt(eve, cart);
        eve.setSneaking(true);
        rightClick(eve, cart);
        assertEquals(host.text("not-owner"), TestHost.last(eve));
        // With no name given and no cart of her own, Eve gets the manage refusal even while she
        // looks at Alex's cart.
        host.run(eve, "freecart gui");
        assertEquals(host.text("gui-no-permission-manage"), TestHost.last(eve));
    }

    @Test
    void ownerButtonsOrderDeliveryCloseAndPickUp() throws Exception {
        // A zero delivery cooldown lets the second order go through right after the first.
        host = TestHost.start("freecarts.repair-kit.cost", 30.0, "freecarts.fuel-can.delivery-cooldown-seconds", 0);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        String name = name(cart);
        String menu = host.text("main-gui-menu-name");

        // A left click orders one fuel can (50 + 25); shift-right-click orders five repair kits
        // at the price the slip shows: 50 + 5 * 30.
        host.server.economy().setBalance(alex.getUniqueId(), 80);
        openMenuAndClick(alex, name, 12);
        assertEquals(5, host.server.economy().getBalance(alex.getUniqueId()), 1e-6);
        // Shift-right-click costs 50 + 5 * 30 = 200, which empties a balance of exactly 200.
        host.server.economy().setBalance(alex.getUniqueId(), 200);
        host.run(alex, "freecart gui " + name);
        assertTrue(click(alex, 12, ClickType.SHIFT_RIGHT).isCancelled());
        assertEquals(0, host.server.economy().getBalance(alex.getUniqueId()), 1e-6);
        assertEquals(host.text("fuelcan-delivery-ordered", "time", "10"), TestHost.last(alex));
        // Placing an order closes the menu.
        assertNotEquals(menu, title(alex));

        host.run(alex, "freecart gui " + name);
        // Clicks outside the menu's buttons are cancelled as well, and the menu stays open.
        assertTrue(click(alex, 40).isCancelled(), "own inventory locked while the menu is open");
        assertEquals(menu, title(alex));
        // The barrier at 22 closes the menu.
        click(alex, 22);
        assertNotEquals(menu, title(alex));

        // The hopper at 24 removes the cart and gives back an item that keeps its name.
        openMenuAndClick(alex, name, 24);
        assertFalse(cart.isValid());
        ItemStack item = alex.getInventory().getItem(0);
        assertEquals(MINECART, item.getType());
        assertEquals(name, item.getItemMeta().getPersistentDataContainer().get(
                host.key("cart_name"), PersistentDataType.STRING));

        // A menu left open on a cart that is gone does nothing but say so.
        Minecart other = host.spawnCart(alex);
        host.run(alex, "freecart gui " + name(other));
        other.remove();
        click(alex, 22);
        assertEquals(host.text("cart-not-found"), TestHost.last(alex));
        assertNotEquals(menu, title(alex));
    }

    @Test
    void adminButtonsRefuelRepairTransferAndTakeOver() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnCart(alex);
        UUID id = cart.getUniqueId();
        String name = name(cart);
        lookAt(steve, cart);
        // Fuel and health are lowered first so that the admin refuel and repair buttons show a
        // change up to 100.
        host.plugin.getFuelHandler().setCartFuelLevel(id, 10);
        host.plugin.getHealthHandler().setCartHealth(id, 40);

        openMenuAndClick(steve, name, 13);
        assertEquals(100, host.plugin.getFuelHandler().getCartFuelLevel(id));
        openMenuAndClick(steve, name, 14);
        assertEquals(100, host.plugin.getHealthHandler().getCartHealth(id));
        assertEquals(host.text("admin-repair", "old", "40", "new", "100"), TestHost.last(steve));

        // Transfer asks for a name in chat; the new owner is set only after a tick, and both
        // players are told.
        openMenuAndClick(steve, name, 12);
        assertEquals(host.text("gui-type-name-to-transfer"), TestHost.last(steve));
        steve.chat("Bob");
        host.tick(1);
        assertEquals(bob.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(id));
        assertEquals(host.text("admin-ownership-transferred", "player", "Bob"), TestHost.last(steve));
        assertEquals(host.text("admin-ownership-given"), TestHost.last(bob));

        // Takeover at 11 makes the admin the owner.
        openMenuAndClick(steve, name, 11);
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(id));
        assertEquals(host.text("admin-takeover"), TestHost.last(steve));

        // Removed ownership stays removed, also once the record has left the cache.
        OwnershipHandler ownership = host.plugin.getOwnershipHandler();
        ownership.removeOwnership(id);
        assertNull(ownership.getOwner(id));
        // Takeover and remove run with no owner record present, before the cart is moved away and
        // its chunk unloaded.
        host.run(steve, "freecart admin takeover");
        host.run(steve, "freecart admin remove");
        // 40.5 puts the cart in chunk 2,2, so the unload drops it before cleanup runs and the
        // reload brings it back.
        assertTrue(cart.teleport(new Location(cart.getWorld(), 40.5, 65, 40.5)));
        StandInWorld world = (StandInWorld) cart.getWorld();
        assertTrue(world.unloadChunk(2, 2));
        host.run(steve, "freecart admin cleanup");
        world.loadChunk(2, 2);
        assertNull(ownership.getOwner(id));
    }

    @Test
    void customizeRenamesByChatAndHandsOutToolsAndLore() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        Minecart cart = host.spawnCart(alex);
        String oldName = name(cart);
        // Slot 14 opens the customize submenu.
        openMenuAndClick(alex, oldName, 14);
        assertEquals(host.text("main-gui-customize"), title(alex));
        assertEquals(Map.of(10, WRITABLE_BOOK, 12, PAINTING, 14, OAK_SIGN, 16, RED_DYE, 22, ARROW), buttons(alex));

        // A name over 32 characters is refused and ends the prompt: the next line is public chat.
        click(alex, 10);
        assertEquals(host.text("type-new-name"), TestHost.last(alex));
        // The line is 35 characters long, over the 32 limit.
        alex.chat("A name that is much too long for it");
        host.tick(1);
        assertEquals(host.text("name-too-long"), TestHost.last(alex));
        alex.chat("Rocket");
        host.tick(1);
        // Bob sees plain chat, proving the prompt ended after the refusal.
        assertEquals("<Alex> Rocket", TestHost.last(bob));
        assertEquals(oldName, name(cart));

        openMenuAndClick(alex, oldName, 14, 10);
        // Spacing and case are ignored for cancel, and the reply comes without waiting a tick.
        alex.chat(" Cancel ");
        assertEquals(host.text("main-gui-cancelled"), TestHost.last(alex));
        openMenuAndClick(alex, oldName, 14, 10);
        alex.chat("Rocket");
        host.tick(1);
        assertEquals(host.text("gui-rename-success", "input", "Rocket"), TestHost.last(alex));
        // A rename updates both the ownership record and the cart's persistent name.
        assertEquals("Rocket", name(cart));
        assertEquals("Rocket", cart.getPersistentDataContainer().get(
                host.key("cart_name"), PersistentDataType.STRING));

        // The painting button gives a filled map tagged with the cart's UUID string.
        openMenuAndClick(alex, "Rocket", 14, 12);
        assertEquals(host.text("customization-tool-given"), TestHost.last(alex));
        ItemStack tool = alex.getInventory().getItem(0);
        assertEquals(FILLED_MAP, tool.getType());
        assertEquals(cart.getUniqueId().toString(), tool.getItemMeta().getPersistentDataContainer().get(
                host.key("customization_tool"), PersistentDataType.STRING));

        // Lore prompting sends several lines, so contains is used instead of the last message.
        openMenuAndClick(alex, "Rocket", 14, 14);
        assertTrue(alex.received.contains(host.text("customize-lore-message1")));
        alex.chat("cancel");
        assertEquals(host.text("lore-customization-cancelled"), TestHost.last(alex));

        // The red dye reports that this cart has no custom model.
        openMenuAndClick(alex, "Rocket", 14, 16);
        assertEquals(host.text("cart-no-custom-model"), TestHost.last(alex));

        // The arrow returns to the main menu.
        openMenuAndClick(alex, "Rocket", 14, 22);
        assertEquals(host.text("main-gui-menu-name"), title(alex));
    }

    @Test
    void renameIsRefusedWhileTheGarageHasNotUnlockedIt() throws Exception {
        // With garage upgrades on, rename is locked, so the locked notice comes before the failure
        // line and the name stays.
        host = TestHost.start("freecarts.garage.upgrades.enabled", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        String oldName = name(cart);
        openMenuAndClick(alex, oldName, 14, 10);
        alex.chat("Rocket");
        host.tick(1);
        List<String> seen = alex.received;
        assertEquals(host.text("garage-feature-locked-rename"), seen.get(seen.size() - 2));
        assertEquals(host.text("gui-rename-failed"), TestHost.last(alex));
        assertEquals(oldName, name(cart));
    }

    @Test
    void accessPromptsAddRemoveAndTransferAndActionBarToggles() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        Minecart cart = host.spawnCart(alex);
        UUID id = cart.getUniqueId();
        String name = name(cart);
        OwnershipHandler owners = host.plugin.getOwnershipHandler();

        // The access menu shows up a tick after the click.
        openMenuAndClick(alex, name, 16);
        host.tick(1);
        assertEquals(host.text("main-gui-access"), title(alex));
        assertEquals(Map.of(37, EMERALD, 39, NETHER_STAR, 40, ARROW), buttons(alex));
        click(alex, 37);
        assertEquals(host.text("gui-cart-access-typename"), TestHost.last(alex));
        alex.chat("Nobody");
        host.tick(1);
        // An unknown name ends the prompt with player-not-found.
        assertEquals(host.text("player-not-found", "player", "Nobody"), TestHost.last(alex));

        openMenuAndClick(alex, name, 16);
        host.tick(1);
        click(alex, 37);
        alex.chat("Bob");
        host.tick(1);
        assertEquals(host.text("gui-access-granted", "player", "Bob"), TestHost.last(alex));
        assertEquals(host.text("access-granted"), TestHost.last(bob));
        assertTrue(owners.canRide(id, bob.getUniqueId()));

        // Bob's head removes him again; the menu comes back without it.
        openMenuAndClick(alex, name, 16);
        host.tick(1);
        // Each rider appears as a head button, Bob here at slot 10.
        assertEquals(PLAYER_HEAD, buttons(alex).get(10));
        click(alex, 10);
        assertEquals(host.text("gui-cart-access-removed"), TestHost.last(alex));
        assertFalse(owners.canRide(id, bob.getUniqueId()));
        // After a tick the refreshed access menu has no head at 10.
        host.tick(1);
        assertNull(buttons(alex).get(10));

        // The nether star hands ownership to the player typed in chat.
        click(alex, 39);
        alex.chat("Bob");
        host.tick(1);
        assertEquals(host.text("ownership-transferred", "player", "Bob"), TestHost.last(alex));
        assertEquals(host.text("ownership-new-owner"), TestHost.last(bob));
        assertTrue(owners.isOwner(id, bob.getUniqueId()));

        // The new owner hides the health part of his action bar.
        openMenuAndClick(bob, name, 20);
        host.tick(1);
        assertEquals(host.text("main-gui-actionbar-menu-name"), title(bob));
        assertEquals(Map.of(10, LIME_CONCRETE, 12, LIME_CONCRETE, 14, LIME_CONCRETE, 22, ARROW), buttons(bob));
        // Clicking slot 12 hides stat index 1 for Bob only, and the button turns red; Alex's bar
        // keeps that stat.
        click(bob, 12);
        host.tick(1);
        assertEquals(RED_CONCRETE, buttons(bob).get(12));
        ActionBarHandler bar = host.plugin.getActionBarHandler();
        assertTrue(bar.isStatHidden(bob, bar.getStats().get(1)));
        assertFalse(bar.isStatHidden(alex, bar.getStats().get(1)));
        click(bob, 22);
        assertEquals(host.text("main-gui-menu-name"), title(bob));
    }
}
