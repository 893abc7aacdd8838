/*
 * Drives the pick, access, customize and admin commands end to end, each test on its own TestHost,
 * then checks what players are told, which entities remain and what data ends up on carts and
 * items. Most tests spawn a cart that Steve owns and looks at, then repeat the command as Alex to
 * reach the owner-only refusals. Expected texts come either from host.text lookups or from literal
 * '&' strings passed through the plug-in's own translateColors, so both forms match what players
 * actually receive.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.rightClick;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

/** Pick, access, customize, admin and the ownership rules, run as commands. */
class CartCommandJobsTest {

    /**
     * Each test assigns this and stop() closes it; it stays null if TestHost.start throws, which
     * is why stop() checks for null.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /**
     * Literal expectations are written with '&' codes, and the plug-in's own translation turns
     * them into the form players receive.
     */
    private String color(String text) {
        return host.plugin.translateColors(text);
    }

    /**
     * Gives the persistent data container from the item meta, where pick and customize store cart
     * data on items.
     */
    private PersistentDataContainer pdc(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer();
    }

    @Test
    void pickTurnsTheLookedAtCartIntoAnItemKeepingItsData() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        // The following steps put every kind of cart data on the cart that pick must carry onto
        // the item: name, an authorized player, fuel, health, name colour index, lore and model.
        host.run(steve, "freecart customize name set Red Rocket");
        host.run(steve, "freecart access add Alex");
        host.plugin.getFuelHandler().setCartFuelLevel(id, 40);
        host.plugin.getHealthHandler().setCartHealth(id, 70);
        // The colour index is written straight into the cart's container rather than through a
        // command.
        cart.getPersistentDataContainer().set(host.key("name_color_index"), PersistentDataType.INTEGER, 3);
        // Lore is entered as a chat reply after the lore prompt; the two ticks come before pick
        // reads it.
        host.run(steve, "freecart customize lore");
        steve.chat("Fast|Red");
        host.tick(2);
        steve.grant("freecarts.model", true);
        steve.grant("freecarts.model.set", true);
        // Uses whichever model the handler lists first, so no particular model id is assumed.
        String model = host.plugin.getCartModelHandler().getAvailableModels().keySet().iterator().next();
        host.run(steve, "freecart model set " + model);
        // Drops the setup messages so only pick's replies remain.
        steve.received.clear();

        host.run(steve, "freecart pick");
        assertEquals(host.text("cart-picked-up"), TestHost.last(steve));
        assertEquals(List.of(steve, alex), steve.getWorld().getEntities()); // cart and its model are gone
        ItemStack item = steve.getInventory().getItem(0);
        assertEquals(Material.MINECART, item.getType());
        // The display name carries the &e colour, while the plain name is stored separately under
        // cart_name.
        assertEquals(color("&eRed Rocket"), item.getItemMeta().getDisplayName());
        assertEquals("Red Rocket", pdc(item).get(host.key("cart_name"), PersistentDataType.STRING));
        assertEquals(40, pdc(item).get(host.key("fuel_level"), PersistentDataType.INTEGER));
        assertEquals(70, pdc(item).get(host.key("cart_health"), PersistentDataType.INTEGER));
        assertEquals(steve.getUniqueId().toString(), pdc(item).get(host.key("owner"), PersistentDataType.STRING));
        // With one authorized player the stored value is exactly that player's UUID string.
        assertEquals(alex.getUniqueId().toString(), pdc(item).get(host.key("authorized"), PersistentDataType.STRING));
        // The raw pipe-joined lore is kept in the data, while the visible lore holds the coloured
        // line 'Fast'.
        assertEquals("Fast|Red", pdc(item).get(host.key("custom_lore"), PersistentDataType.STRING));
        assertTrue(item.getItemMeta().getLore().contains(color("Fast")));
        assertEquals(model, pdc(item).get(host.key("cart_model_id"), PersistentDataType.STRING));
        assertNotNull(pdc(item).get(host.key("upgrades"), PersistentDataType.STRING));
        // Picking releases ownership, so the old cart id no longer has an owner.
        assertNull(host.plugin.getOwnershipHandler().getOwner(id));
    }

    @Test
    void pickRefusesOthersAndMissesAndDropsWhenTheInventoryIsFull() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        // Nothing is spawned yet, so pick fails on the look check before any name lookup.
        host.run(steve, "freecart pick");
        assertEquals(color("&cYou must be looking at a freecart or fuel station to pick it up!"), TestHost.last(steve));
        Minecart cart = host.spawnAndLook(steve);
        host.run(steve, "freecart customize name set Blue");
        // The name lookup finds Steve's cart, but Alex does not own it.
        host.run(alex, "freecart pick Blue");
        assertEquals(host.text("not-your-cart-pick"), TestHost.last(alex));
        // Both words form one name, as the not-found text echoes 'Nothing Here'.
        host.run(alex, "freecart pick Nothing Here");
        assertEquals(host.text("cart-not-found-name", "name", "Nothing Here"), TestHost.last(alex));
        assertTrue(cart.isValid());

        // far away, the cart's chunk unloaded: the name still finds it; freecarts.admin.pick lifts the rule
        steve.teleport(new Location(steve.getWorld(), 500.5, 65, 500.5));
        alex.teleport(steve.getLocation());
        // The assertion makes sure the chunk really unloaded, so the later pick cannot rely on a
        // loaded cart entity.
        assertTrue(((StandInWorld) steve.getWorld()).unloadChunk(0, 0));
        // Fills every storage slot with dirt so the picked item has nowhere to go.
        for (int i = 0; i < alex.getInventory().getStorageContents().length; i++) {
            alex.getInventory().setItem(i, new ItemStack(Material.DIRT));
        }
        alex.grant("freecarts.admin.pick", true);
        // Lower-case 'blue' still finds the cart named 'Blue'.
        host.run(alex, "freecart pick blue");
        // The cart is gone and its item lies within one block of Alex, still naming Steve as owner
        // even though Alex picked it.
        assertEquals(host.text("no-space-inventory"), TestHost.last(alex));
        assertFalse(cart.isValid());
        Item dropped = alex.getWorld().getEntitiesByClass(Item.class).iterator().next();
        assertEquals(steve.getUniqueId().toString(),
                pdc(dropped.getItemStack()).get(host.key("owner"), PersistentDataType.STRING));
        assertTrue(dropped.getLocation().distance(alex.getLocation()) < 1);
    }

    @Test
    void pickedStationDropsWhenTheInventoryIsFull() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart fuelstation give");
        // Copied before placing, because placing takes from the held stack; the copy is what the
        // drop is compared with.
        ItemStack station = steve.getInventory().getItemInMainHand().clone();
        assertTrue(TestHost.place(steve, 0, 3));
        // The placed station sits one block above ground level at x 0, z 3.
        Block block = steve.getWorld().getBlockAt(0, StandInWorld.GROUND_Y + 1, 3);
        // With every slot full, the picked station has to drop instead.
        for (int i = 0; i < steve.getInventory().getStorageContents().length; i++) {
            steve.getInventory().setItem(i, new ItemStack(Material.DIRT));
        }
        host.run(steve, "freecart pick");
        assertEquals(Material.AIR, block.getType());
        Item dropped = steve.getWorld().getEntitiesByClass(Item.class).iterator().next();
        // isSimilar compares type and meta but ignores amount, so a single dropped station still
        // matches.
        assertTrue(dropped.getItemStack().isSimilar(station));
    }

    @Test
    void accessAddListRemoveAndTransferTellBothPlayers() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        OwnershipHandler ownership = host.plugin.getOwnershipHandler();

        // Before any grant, the list is empty.
        host.run(steve, "freecart access list");
        assertEquals(color("&eNo players have access to this freecart."), TestHost.last(steve));
        host.run(steve, "freecart access add Alex");
        assertEquals(color("&aGranted access to &eAlex"), TestHost.last(steve));
        assertEquals(host.text("access-granted"), TestHost.last(alex));
        // canRide reads the handler directly, confirming that the grant changed ownership data and
        // not only the messages.
        assertTrue(ownership.canRide(id, alex.getUniqueId()));
        host.run(steve, "freecart access list");
        // Each authorized player is listed on its own line.
        assertEquals(color("&7- &eAlex"), TestHost.last(steve));
        host.run(steve, "freecart access remove Alex");
        assertEquals(color("&aRemoved access from &eAlex"), TestHost.last(steve));
        assertEquals(host.text("access-revoked"), TestHost.last(alex));
        assertFalse(ownership.canRide(id, alex.getUniqueId()));

        // Transfer comes after removal, so Alex becomes owner without being authorized at that
        // moment.
        host.run(steve, "freecart access transfer Alex");
        assertEquals(host.text("ownership-transferred", "player", "Alex"), TestHost.last(steve));
        assertEquals(color("&aYou now own a freecart!"), TestHost.last(alex));
        // The handler now returns Alex as owner, and Steve and Alex were each sent their own
        // message.
        assertEquals(alex.getUniqueId(), ownership.getOwner(id));
    }

    @Test
    void accessRefusesNonOwnersUnknownPlayersAndMisses() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        // No cart exists yet, so the look check fails even though Alex is a valid name.
        host.run(steve, "freecart access add Alex");
        assertEquals(host.text("must-look-at-cart-command"), TestHost.last(steve));
        Minecart cart = host.spawnAndLook(steve);
        // Bob never joined, so the name cannot be resolved.
        host.run(steve, "freecart access add Bob");
        assertEquals(host.text("player-not-found", "player", "Bob"), TestHost.last(steve));
        // An unknown access subcommand falls back to the usage text.
        host.run(steve, "freecart access nonsense");
        assertEquals(host.text("usage-access"), TestHost.last(steve));

        // Alex looks at Steve's cart; add, list and transfer each refuse a non-owner with a
        // different message.
        lookAt(alex, cart);
        host.run(alex, "freecart access add Alex");
        assertEquals(host.text("ownership-access-failed"), TestHost.last(alex));
        host.run(alex, "freecart access list");
        assertEquals(host.text("player-not-owner"), TestHost.last(alex));
        host.run(alex, "freecart access transfer Alex");
        assertEquals(color("&cYou don't own this freecart!"), TestHost.last(alex));
        // After all the refusals Steve still owns the cart.
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(cart.getUniqueId()));
    }

    @Test
    void customizeNamesTheCartAndHandsOverTheTools() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        host.run(steve, "freecart customize name show");
        // The default name is 'Freecart-' plus the first four UUID characters in upper case; a
        // UUID starting 3f2a gives Freecart-3F2A.
        String spawnName = "Freecart-" + cart.getUniqueId().toString().substring(0, 4).toUpperCase();
        assertEquals(host.text("cart-name-shown", "name", spawnName), TestHost.last(steve));
        host.run(steve, "freecart customize name set Red Rocket");
        assertEquals(host.text("cart-named", "name", "Red Rocket"), TestHost.last(steve));
        host.run(steve, "freecart customize name show");
        assertEquals(host.text("cart-name-shown", "name", "Red Rocket"), TestHost.last(steve));
        // The set name is stored in the cart's container under cart_name as well as being shown.
        assertEquals("Red Rocket",
                cart.getPersistentDataContainer().get(host.key("cart_name"), PersistentDataType.STRING));

        // The colour tool lands in slot 0 as a filled map tagged with this cart's UUID.
        host.run(steve, "freecart customize color");
        assertEquals(host.text("customization-tool-given"), TestHost.last(steve));
        ItemStack tool = steve.getInventory().getItem(0);
        assertEquals(Material.FILLED_MAP, tool.getType());
        assertEquals(cart.getUniqueId().toString(),
                pdc(tool).get(host.key("customization_tool"), PersistentDataType.STRING));
        host.run(steve, "freecart customize lore");
        // The lore prompt sends several lines, so the test looks for one of them anywhere in the
        // log instead of checking the last message.
        assertTrue(steve.received.contains(host.text("customize-lore-message12")));
        // Paint is refused while the cart has no custom model; after a model is set, the paint
        // tool goes to slot 1 beside the colour tool.
        host.run(steve, "freecart customize paint");
        assertEquals(host.text("cart-no-custom-model"), TestHost.last(steve));
        steve.grant("freecarts.model", true);
        steve.grant("freecarts.model.set", true);
        String model = host.plugin.getCartModelHandler().getAvailableModels().keySet().iterator().next();
        host.run(steve, "freecart model set " + model);
        host.run(steve, "freecart customize paint");
        assertEquals(host.text("customization-tool-given"), TestHost.last(steve));
        assertEquals(cart.getUniqueId().toString(),
                pdc(steve.getInventory().getItem(1)).get(host.key("paint_customization_tool"), PersistentDataType.STRING));

        lookAt(alex, cart);
        // A non-owner can neither rename the cart nor get its customization tools.
        host.run(alex, "freecart customize name set Mine");
        assertEquals(host.text("cannot-name-cart"), TestHost.last(alex));
        host.run(alex, "freecart customize color");
        assertEquals(host.text("customize-only-own-carts"), TestHost.last(alex));
        // Yaw 180 turns Alex away from the cart, so name show has no target.
        alex.setRotation(180, 0);
        host.run(alex, "freecart customize name show");
        assertEquals(host.text("must-look-at-cart-customize"), TestHost.last(alex));
    }

    @Test
    void adminCommandsWorkOnTheLookedAtOrNamedCart() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        OwnershipHandler ownership = host.plugin.getOwnershipHandler();

        host.run(steve, "freecart admin info");
        // Steve joined with admin rights; info reports the owner by name.
        assertEquals(color("&a[Admin] Freecart ownership: &7Owner: Steve"), TestHost.last(steve));
        // Takeover with a name hands the cart to that player, and without a name the admin takes
        // it back.
        host.run(steve, "freecart admin takeover Alex");
        assertEquals(host.text("admin-ownership-transferred", "player", "Alex"), TestHost.last(steve));
        assertEquals(host.text("admin-ownership-given"), TestHost.last(alex));
        assertEquals(alex.getUniqueId(), ownership.getOwner(id));
        host.run(steve, "freecart admin takeover");
        assertEquals(host.text("admin-takeover"), TestHost.last(steve));
        assertEquals(steve.getUniqueId(), ownership.getOwner(id));

        host.plugin.getHealthHandler().setCartHealth(id, 30);
        host.run(steve, "freecart admin repair");
        // Repair reports health going from 30 to 100.
        assertEquals(host.text("admin-repair", "old", "30", "new", "100"), TestHost.last(steve));
        host.plugin.getFuelHandler().setCartFuelLevel(id, 10);
        host.run(steve, "freecart admin refuel");
        // The refuel reply is the normal refuel text with an admin prefix, and the fuel level
        // really becomes 100.
        assertEquals(color("&a[Admin] ") + host.text("refuel-success", "old", "10", "new", "100"), TestHost.last(steve));
        assertEquals(100, host.plugin.getFuelHandler().getCartFuelLevel(id));
        host.run(steve, "freecart admin dbstats");
        // No database is configured in this host, so dbstats reports that it is disabled.
        assertEquals(host.text("db-disabled"), TestHost.last(steve));

        // locate prints the block coordinates, also below zero
        host.run(steve, "freecart customize name set Red Rocket");
        // x -10.5 and z -20.5 floor to blocks -11 and -21; truncating toward zero would give -10
        // and -20, which the expected lines reject.
        cart.teleport(new Location(cart.getWorld(), -10.5, 65, -20.5));
        steve.received.clear();
        // The lower-case name still finds the cart, and the whole reply is compared as one ordered
        // list.
        host.run(steve, "freecart admin locate red rocket");
        assertEquals(List.of(host.text("cart-located"), host.text("cart-located-name", "name", "Red Rocket"),
                host.text("cart-located-owner", "owner", "Steve"), host.text("cart-located-world", "world", "world"),
                host.text("cart-located-location", "x", "-11", "y", "65", "z", "-21"),
                host.text("cart-located-distance", "distance", "23"), host.text("locate-click-to-tp")), steve.received);

        // The cart goes back to 0.5, 65, 2.5 before remove, which acts on a cart without being
        // given a name.
        cart.teleport(new Location(cart.getWorld(), 0.5, 65, 2.5));
        host.run(steve, "freecart admin remove");
        assertEquals(host.text("admin-ownership-removed", "info", "Owner: Steve"), TestHost.last(steve));
        assertNull(ownership.getOwner(id));

        // Removing the entity leaves its ownership record behind; cleanup reports that one record
        // and drops the name index entry.
        cart.remove();
        host.run(steve, "freecart admin cleanup");
        assertTrue(steve.received.contains(color("&7- Ownership records: &e1")));
        assertNull(ownership.getCartIdByName("Red Rocket"));
    }

    @Test
    void adminRefusesNonAdminsBadArgumentsAndMisses() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        // Alex has no admin rights, so he is refused before any cart check.
        host.run(alex, "freecart admin info");
        assertEquals(host.text("no-permission-admin"), TestHost.last(alex));
        // Admin with no subcommand, and locate with no identifier, print their usage texts.
        host.run(steve, "freecart admin");
        assertEquals(host.text("usage-admin"), TestHost.last(steve));
        host.run(steve, "freecart admin locate");
        assertEquals(host.text("usage-admin-locate"), TestHost.last(steve));
        // The multi-word identifier is echoed whole in the not-found text.
        host.run(steve, "freecart admin locate Ghost Cart");
        assertEquals(color("&cNo cart found with identifier: &eGhost Cart"), TestHost.last(steve));
        host.run(steve, "freecart admin info");
        assertEquals(host.text("must-look-at-cart-command"), TestHost.last(steve));
        // Refuel has its own literal look message rather than the shared one used by info.
        host.run(steve, "freecart admin refuel");
        assertEquals(color("&cYou must be looking at a freecart to refuel it!"), TestHost.last(steve));

        Minecart cart = host.spawnAndLook(steve);
        // An unknown player name leaves Steve as owner.
        host.run(steve, "freecart admin takeover Bob");
        assertEquals(host.text("player-not-found", "player", "Bob"), TestHost.last(steve));
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(cart.getUniqueId()));
        // An unknown admin subcommand also prints the admin usage.
        host.run(steve, "freecart admin fly");
        assertEquals(host.text("usage-admin"), TestHost.last(steve));
    }

    @Test
    void theOwnerIsToldWhenSomeoneElseRidesAndOwnershipSurvivesARestart() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        host.run(steve, "freecart customize name set Red Rocket");
        host.run(steve, "freecart access add Alex");

        // The owner riding his own cart triggers no notification to himself.
        rightClick(steve, cart);
        assertEquals(List.of(steve), cart.getPassengers());
        assertFalse(steve.received.contains(host.text("owner-notification", "player", "Steve")));
        // Ejecting frees the seat so Alex can mount.
        cart.eject();
        rightClick(alex, cart);
        assertEquals(List.of(alex), cart.getPassengers());
        // Alex is authorized, so he can ride, and Steve is told who is riding.
        assertEquals(host.text("owner-notification", "player", "Alex"), TestHost.last(steve));

        // restart returns a new host; assigning it keeps stop() closing the live one, and the
        // owner, the name index and the authorized set are read back from it.
        host = host.restart();
        OwnershipHandler ownership = host.plugin.getOwnershipHandler();
        assertEquals(steve.getUniqueId(), ownership.getOwner(id));
        assertEquals(id, ownership.getCartIdByName("Red Rocket"));
        assertEquals(Set.of(alex.getUniqueId()), ownership.getAuthorizedPlayers(id));
    }
}
