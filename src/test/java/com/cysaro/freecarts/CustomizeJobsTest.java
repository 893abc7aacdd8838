/*
 * Drives the cart customization commands end to end through TestHost: a player runs a command,
 * then types in chat or works a map item, and the tests read back chat lines, map pixels, cart
 * data and picked-up items. Lore is entered as one chat line with "|" between lines. The
 * name-colour and paint tools are filled maps whose canvas is rendered per player, and their
 * choice moves with clicks and hotbar scrolls. Dropping a tool commits its choice. Each test
 * starts its own host and closes it at the end.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.lookAt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.extra.StandInMapView;

/** Cart lore and the name-colour and paint map tools. */
class CustomizeJobsTest {

    /**
     * Renders the tool's map view for the given player only, so the tools of two players can be
     * checked apart. The casts assume the item's meta holds this test world's own map view type.
     */
    private static MapCanvas render(StandInPlayer player, ItemStack map) {
        return ((StandInMapView) ((MapMeta) map.getItemMeta()).getMapView()).render(player);
    }

    /**
     * Fires the interact event the server sends when the player clicks with the main-hand item,
     * with no block and no face, as when clicking into the air.
     */
    private static void mapInput(StandInPlayer player, Action action) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, action,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
    }

    /** Drops the held item as the server does: out of the hand, onto the ground, then the event. */
    private static Item dropHeld(StandInPlayer player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        // Emptying the hand before the event matches the server order, so the plugin sees the item
        // already on the ground and out of the hand.
        player.getInventory().setItemInMainHand(null);
        Item item = player.getWorld().dropItem(player.getLocation(), held);
        Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(player, item));
        return item;
    }

    /**
     * Broadcast chat arrives as "<name> line", so a missing entry means the plugin took the line
     * as input instead of passing it on as chat.
     */
    private static boolean sawChat(StandInPlayer player, String line) {
        return player.received.contains("<" + player.getName() + "> " + line);
    }

    @Test
    void loreTypedInChatBecomesTheCartsLoreAndItsItemLore() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);

        host.run(steve, "freecart customize lore");
        assertTrue(steve.received.contains(host.text("customize-lore-message1")));
        // The lore prompt ends with one more line after customize-lore-message12, so that message
        // is second to last.
        assertEquals(host.text("customize-lore-message12"), steve.received.get(steve.received.size() - 2));
        // "|" splits the input into two lines and each "&" code becomes a "§" code, giving
        // ["§aFast", "§bRed"].
        steve.chat("&aFast|&bRed");
        host.tick(1);
        assertFalse(sawChat(steve, "&aFast|&bRed"));
        assertTrue(steve.received.contains(host.text("lore-saved")));
        assertEquals(List.of("§aFast", "§bRed"), host.plugin.getCartLoreHandler().getCartLoreLines(cart.getUniqueId()));

        // Picking the cart up carries its lore onto the item in slot 0, beside any other lore
        // lines that item has.
        host.run(steve, "freecart pick");
        List<String> itemLore = steve.getInventory().getItem(0).getItemMeta().getLore();
        assertTrue(itemLore.containsAll(List.of("§aFast", "§bRed")), itemLore.toString());
        host.close();
    }

    @Test
    void loreRefusesTooManyOrTooLongLinesClearsCancelsAndChecksOwnerAndGarage() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        CartLoreHandler lore = host.plugin.getCartLoreHandler();

        host.run(steve, "freecart customize lore");
        // Five "|"-separated parts are refused, and the session stays open, so the next chat line
        // is still read as lore.
        steve.chat("a|b|c|d|e");
        assertEquals(host.text("lore-too-many-lines"), TestHost.last(steve));
        // 51 visible x's after the colour code are refused.
        steve.chat("&c" + "x".repeat(51));
        assertEquals(host.text("lore-line-too-long"), TestHost.last(steve));
        // Colour codes don't count: 50 visible characters pass; the session stayed open after both refusals.
        steve.chat("&c" + "x".repeat(50));
        host.tick(1);
        // The stored raw lore keeps the "&" code, unlike the translated lines read back in the
        // first test.
        assertEquals("&c" + "x".repeat(50), lore.getCartLore(cart.getUniqueId()));

        host.run(steve, "freecart customize lore");
        assertTrue(steve.received.contains(host.text("customize-lore-message9")));
        // "CLEAR" removes the lore entirely, so it reads back null rather than an empty string.
        steve.chat("CLEAR");
        host.tick(1);
        assertEquals(host.text("lore-cleared"), TestHost.last(steve));
        assertNull(lore.getCartLore(cart.getUniqueId()));

        host.run(steve, "freecart customize lore");
        // Cancelling ends the session: the next line is broadcast as plain chat and no lore is
        // stored.
        steve.chat("cancel");
        assertEquals(host.text("lore-customization-cancelled"), TestHost.last(steve));
        steve.chat("hello");
        host.tick(1);
        assertTrue(sawChat(steve, "hello"));
        assertNull(lore.getCartLore(cart.getUniqueId()));

        // A non-op looking at another player's cart is refused.
        lookAt(alex, cart);
        host.run(alex, "freecart customize lore");
        assertEquals(host.text("customize-only-own-carts"), TestHost.last(alex));
        host.close();

        // Garage upgrades on: lore needs garage level 3.
        host = TestHost.start("freecarts.garage.upgrades.enabled", true);
        steve = host.join("Steve", true);
        cart = host.spawnAndLook(steve);
        host.run(steve, "freecart customize lore");
        assertEquals(host.text("garage-feature-locked-lore"), TestHost.last(steve));
        // Writing garage-level 3 into the player's garage file is enough; the next command reaches
        // the lore prompt without a restart.
        YamlConfiguration level = new YamlConfiguration();
        level.set("garage-level", 3);
        level.save(host.garageFile(steve));
        host.run(steve, "freecart customize lore");
        assertEquals(host.text("customize-lore-message12"), steve.received.get(steve.received.size() - 2));
        host.close();
    }

    @Test
    void colourToolDrawsTheMapChangesOnClicksAndScrollsAndDropSavesTheNameColour() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);

        host.run(steve, "freecart customize color");
        assertEquals(host.text("customization-tool-given"), TestHost.last(steve));
        // The tool is a filled map placed in the main hand.
        ItemStack tool = steve.getInventory().getItemInMainHand();
        assertEquals(Material.FILLED_MAP, tool.getType());

        MapCanvas canvas = render(steve, tool);
        // The background is the plugin's bundled texture put through the same palette conversion,
        // so canvas pixel 0,0 must equal byte 0 of that image.
        byte[] background = MapPalette.imageToBytes(ImageIO.read(
                host.plugin.getResource("textures/gui/customization_menu.png")));
        assertEquals(background[0], canvas.getPixel(0, 0));
        // The stored colour (white) sits in the bordered centre swatch; the cart's name below is drawn in it.
        assertEquals(MapPalette.matchColor(Color.WHITE), canvas.getPixel(60, 50));
        // A pixel just up and left of the sampled centre reads 0, marking the border around the
        // swatch.
        assertEquals(0, canvas.getPixel(58, 47));
        // In integer division 13 * 5 / 2 is 32, so x 32 is where a 13-character name at 5 pixels
        // per character starts when centred on x 64; y 75 lies on its row.
        assertEquals(MapPalette.matchColor(Color.WHITE), canvas.getPixel(64 - 13 * 5 / 2, 75));

        // A right click steps the choice forward from white to red.
        mapInput(steve, Action.RIGHT_CLICK_AIR);
        assertEquals(MapPalette.matchColor(Color.RED), render(steve, tool).getPixel(60, 50));
        // A hotbar scroll from slot 0 to 1 also steps forward, then a right click steps forward
        // and a left click steps back, so the net of the four steps is +2 from white.
        Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(steve, 0, 1));
        mapInput(steve, Action.RIGHT_CLICK_AIR);
        mapInput(steve, Action.LEFT_CLICK_AIR);
        assertEquals(MapPalette.matchColor(new Color(255, 140, 0)), render(steve, tool).getPixel(60, 50));

        // Dropping commits the choice: the dropped item is removed and the cart's name_color_index
        // holds 2, the position reached by the net +2.
        Item dropped = dropHeld(steve);
        assertEquals(host.text("customization-saved"), TestHost.last(steve));
        assertFalse(dropped.isValid());
        assertEquals(2, cart.getPersistentDataContainer().get(host.key("name_color_index"),
                PersistentDataType.INTEGER));
        host.run(steve, "freecart pick");
        // The picked cart's display name starts with "§6", the colour code for the saved index.
        assertTrue(steve.getInventory().getItem(0).getItemMeta().getDisplayName().startsWith("§6"));
        host.close();
    }

    @Test
    void twoPlayersColourToolsEachDrawTheirOwnChoice() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", true);
        host.spawnAndLook(steve);
        // The second player moves five blocks along x before spawning, so each player looks at
        // their own cart.
        alex.teleport(alex.getLocation().add(5, 0, 0));
        host.spawnAndLook(alex);

        host.run(steve, "freecart customize color");
        ItemStack steveTool = steve.getInventory().getItemInMainHand();
        host.run(alex, "freecart customize color");
        // Only the first player's tool changes; the second still renders white, so each player's
        // choice is kept apart.
        mapInput(steve, Action.RIGHT_CLICK_AIR);
        assertEquals(MapPalette.matchColor(Color.RED), render(steve, steveTool).getPixel(60, 50));
        assertEquals(MapPalette.matchColor(Color.WHITE),
                render(alex, alex.getInventory().getItemInMainHand()).getPixel(60, 50));
        host.close();
    }

    @Test
    void paintToolShowsOwnedColoursAsBoughtAndSwapsTheModel() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        // The cart is placed with the simple_red model, which the paint tool needs.
        Minecart cart = host.placeModelCart(alex, "simple_red");
        lookAt(alex, cart);
        // Canvas pixels are palette bytes, so the expected colours go through matchColor as well.
        byte red = MapPalette.matchColor(Color.decode("#DC143C"));
        byte blue = MapPalette.matchColor(Color.decode("#1E90FF"));

        host.run(alex, "freecart customize paint");
        ItemStack tool = alex.getInventory().getItemInMainHand();
        MapCanvas canvas = render(alex, tool);
        // "No colors owned!" starts at x 16, y 50 in text colour 119.
        assertEquals(119, canvas.getPixel(16, 50));

        // Buying blue (the current red comes for free) shows on the held map without any input on it.
        host.server.economy().setBalance(alex.getUniqueId(), 1000);
        // With 1000 in the balance, slot 10 of the variant menu buys the blue variant.
        host.run(alex, "freecart variant");
        click(alex, 10);
        alex.closeInventory();
        canvas = render(alex, tool);
        byte centre = canvas.getPixel(60, 50);
        byte next = canvas.getPixel(72, 50);
        // Owned colours are drawn at the centre and the next slot to the right; the test leaves
        // their order open, hence the set comparison.
        assertEquals(Set.of(red, blue), Set.of(centre, next));

        // One scroll moves the next colour into the centre; the cart's model changes only on the
        // following tick.
        Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(alex, 0, 1));
        assertEquals(next, render(alex, tool).getPixel(60, 50));
        host.tick(1);
        // The expected model follows whichever colour was next, since the order of the two was
        // left open.
        String model = next == red ? "simple_red" : "simple_blue";
        assertEquals(model, host.plugin.getCartModelHandler().getModelId(cart));
        // The model is worn as the helmet of an armour stand riding the cart, and its custom model
        // data must match the chosen model's.
        ArmorStand stand = (ArmorStand) cart.getPassengers().get(0);
        assertEquals(host.plugin.getCartModelHandler().getModelCustomData(model),
                stand.getEquipment().getHelmet().getItemMeta().getCustomModelData());

        dropHeld(alex);
        assertEquals(host.text("paint-customize-complete"), TestHost.last(alex));
        host.close();
    }

    @Test
    void mapToolsAreRefusedWithoutAModelWhenHeldTwiceOrWithAFullInventory() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        host.spawnAndLook(steve);

        // The plainly spawned cart has no custom model, so paint is refused.
        host.run(steve, "freecart customize paint");
        assertEquals(host.text("cart-no-custom-model"), TestHost.last(steve));
        host.run(steve, "freecart customize color");
        // A second colour command while the first tool is still in the inventory is refused.
        host.run(steve, "freecart customize color");
        assertEquals(host.text("customization-tool-exists"), TestHost.last(steve));
        // Fills every empty slot of the 36 main inventory slots with stone; the tool stays, yet
        // the reply is now the full-inventory message.
        for (int slot = 0; slot < 36; slot++) {
            if (steve.getInventory().getItem(slot) == null) {
                steve.getInventory().setItem(slot, new ItemStack(Material.STONE));
            }
        }
        host.run(steve, "freecart customize color");
        assertEquals(host.text("customization-inventory-full"), TestHost.last(steve));
        host.close();
    }
}
