/*
 * Exercises the give, spawn, place and protection paths against a fresh in-process server that
 * TestHost starts for each test, sometimes with a config override. Commands are sent through
 * host.run and block clicks through Bukkit's plugin manager. Each test then checks inventories,
 * cart entities, their persistent data and the last chat lines a player received. Expected
 * messages come from host.text, so the assertions follow the configured wording rather than fixed
 * strings. Steve joins with true and can give, spawn and see admin output; Alex joins with false
 * and is refused giving.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.count;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Minecart;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cysaro.freecarts.util.VersionUtil;

import standin.StandInConsoleSender;
import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

/** Giving, spawning and placing freecarts, their protection and upkeep. */
class CartJobsTest {

    /**
     * Set by each test; stays null if TestHost.start throws, and it is closed after every test so
     * no server state leaks into the next one.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        // The null check covers a test that failed before its host was started.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Builds a right click on the top face of the block at y 64, always passing the main-hand item
     * whatever hand is given, and fires it synchronously so every listener has run before it
     * returns; callers read isCancelled on the returned event.
     */
    private PlayerInteractEvent rightClickBlock(StandInPlayer player, int x, int z, EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), player.getWorld().getBlockAt(x, 64, z), BlockFace.UP, hand);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void giveHandsCartsFuelCansAndRepairKitsToSelfAndOthers() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);

        // With no target and no flags the cart goes to the sender's first slot, and the reply
        // names the vanilla display.
        host.run(steve, "freecart give cart");
        ItemStack own = steve.getInventory().getItem(0);
        assertTrue(own.getItemMeta().getPersistentDataContainer().has(host.key("freecart"), VersionUtil.BOOLEAN));
        assertEquals(host.text("item-given") + " " + host.plugin.translateColors("&7(Display: Vanilla)"),
                TestHost.last(steve));

        // Both flags are stored on the item as persistent strings, and the model also sets a
        // custom model data number; the sender and the receiver each get the same display and
        // model suffix.
        host.run(steve, "freecart give cart Alex --block stone --model simple_red");
        ItemMeta meta = alex.getInventory().getItem(0).getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        assertEquals("STONE", pdc.get(host.key("display_block"), PersistentDataType.STRING));
        assertEquals("simple_red", pdc.get(host.key("cart_model_id"), PersistentDataType.STRING));
        assertEquals(11189804, meta.getCustomModelData());
        String info = host.plugin.translateColors(" &7(Display: STONE) &7(Model: simple_red)");
        assertEquals(host.text("item-given-to-other", "player", "Alex") + info, TestHost.last(steve));
        assertEquals(host.text("item-received-from", "sender", "Steve") + info, TestHost.last(alex));

        // A player name straight after give, with no item word, still gives a cart; it lands in
        // slot 1 because slot 0 already holds the earlier one.
        host.run(steve, "freecart give Alex");
        assertNotNull(alex.getInventory().getItem(1));

        // A freshly made can serves as the reference that count matches against.
        ItemStack can = host.plugin.getFuelCanHandler().createFuelCanItem();
        host.run(steve, "freecart give fuelcan Alex 5");
        assertEquals(5, count(alex, can));
        assertEquals(host.text("fuelcan-given-to", "amount", "5", "player", "Alex"), TestHost.last(steve));
        assertEquals(host.text("fuelcan-received-from", "amount", "5", "sender", "Steve"), TestHost.last(alex));

        ItemStack kit = host.plugin.getHealthHandler().createRepairKit();
        // With no target and no amount a single kit goes to the sender.
        host.run(steve, "freecart give repairkit");
        assertEquals(1, count(steve, kit));
        assertEquals(host.text("repairkit-given", "amount", "1"), TestHost.last(steve));
        // 64 is accepted here; the next test shows that 65 is refused.
        host.run(steve, "freecart give repairkit Alex 64");
        assertEquals(64, count(alex, kit));
        assertEquals(host.text("repairkit-received-from", "amount", "64", "sender", "Steve"), TestHost.last(alex));
    }

    @Test
    void giveRefusesBadAmountsUnknownPlayersBadFlagsAndNonGivers() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);

        // Zero and 65 both lie outside 1 to 64, and repair kits reuse the fuel-can message with
        // max 64.
        for (String line : new String[] {"give fuelcan Alex 0", "give fuelcan Alex 65", "give repairkit Alex 65"}) {
            host.run(steve, "freecart " + line);
            assertEquals(host.text("fuelcan-invalid-amount", "max", "64"), TestHost.last(steve), line);
        }
        // A word that is not a number gets the generic invalid-amount text instead of the range
        // message.
        host.run(steve, "freecart give repairkit Alex lots");
        assertEquals(host.text("invalid-amount"), TestHost.last(steve));
        host.run(steve, "freecart give fuelcan Nobody");
        assertEquals(host.text("player-not-found", "player", "Nobody"), TestHost.last(steve));
        host.run(steve, "freecart give cart Nobody");
        assertEquals(host.text("player-not-found", "player", "Nobody"), TestHost.last(steve));
        // diamond_sword is a real material but not a block, so it is rejected exactly like an
        // unknown name.
        host.run(steve, "freecart give Alex --block diamond_sword");
        assertEquals(host.plugin.translateColors("&cInvalid block type: diamond_sword"), TestHost.last(steve));
        host.run(steve, "freecart give cart Alex --block no_such_block");
        assertEquals(host.plugin.translateColors("&cInvalid block type: no_such_block"), TestHost.last(steve));
        host.run(steve, "freecart give cart Alex --model nope");
        // Checked with contains because the model error need not be the last message sent.
        assertTrue(steve.received.contains(host.plugin.translateColors("&cModel not found: nope")));
        host.run(alex, "freecart give cart");
        assertEquals(host.text("no-permission-give"), TestHost.last(alex));

        // None of the refused commands left anything behind in Alex's inventory.
        for (ItemStack item : alex.getInventory().getContents()) {
            assertNull(item);
        }
    }

    @Test
    void spawnPutsAnOwnedNamedCartTwoBlocksAheadOnTheGround() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);

        host.run(steve, "freecart spawn --block stone");
        Minecart cart = host.carts().get(0);
        // Expected spot is the player's location plus two blocks along the look direction; only x
        // and z come from it, while y is placed one above the ground level.
        Location expected = steve.getLocation().add(steve.getLocation().getDirection().multiply(2));
        assertEquals(expected.getX(), cart.getLocation().getX(), 1e-9);
        assertEquals(expected.getZ(), cart.getLocation().getZ(), 1e-9);
        assertEquals(StandInWorld.GROUND_Y + 1, cart.getLocation().getY(), 1e-9);
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(cart.getUniqueId()));
        PersistentDataContainer pdc = cart.getPersistentDataContainer();
        assertTrue(pdc.has(host.key("freecart"), VersionUtil.BOOLEAN));
        // The default name is "Freecart-" followed by the first four UUID characters upper-cased,
        // so a cart id starting 3fa8 is named Freecart-3FA8.
        assertEquals("Freecart-" + cart.getUniqueId().toString().substring(0, 4).toUpperCase(),
                pdc.get(host.key("cart_name"), PersistentDataType.STRING));
        assertEquals("STONE", pdc.get(host.key("display_block"), PersistentDataType.STRING));
        assertEquals(Material.STONE, cart.getDisplayBlockData().getMaterial());
        // Spawned carts get a max speed of 2.0, which is also what a chunk load restores below.
        assertEquals(2.0, cart.getMaxSpeed(), 1e-9);
        // Spawning sends two lines: cart-created first and then the success line with the display
        // suffix.
        int n = steve.received.size();
        assertEquals(host.text("cart-created"), steve.received.get(n - 2));
        assertEquals(host.text("spawn-command-success") + host.plugin.translateColors(" &7(Display: STONE)"),
                steve.received.get(n - 1));

        // A bare freecart command also spawns, and without a flag the success line carries no
        // suffix.
        host.run(steve, "freecart");
        assertEquals(2, host.carts().size());
        assertEquals(host.text("spawn-command-success"), TestHost.last(steve));

        // An unknown --block falls back to the configured look; the console cannot spawn.
        host.run(steve, "freecart spawn --block nope");
        assertEquals(3, host.carts().size());
        assertEquals(host.text("spawn-command-success") + host.plugin.translateColors(" &7(Display: Vanilla)"),
                TestHost.last(steve));
        // The console gets the player-only text with colours stripped, and no cart is made.
        StandInConsoleSender console = (StandInConsoleSender) host.server.getConsoleSender();
        host.server.dispatchCommand(console, "freecart spawn");
        assertEquals(ChatColor.stripColor(host.text("player-only-command")),
                console.received.get(console.received.size() - 1));
        assertEquals(3, host.carts().size());
    }

    @Test
    void theCartLimitStopsSpawningAndPlacingUnlessBypassed() throws Exception {
        // The override lowers the per-player limit to one cart.
        host = TestHost.start("freecarts.ownership.max-carts-per-player", 1);
        StandInPlayer alex = host.join("Alex", false);

        host.run(alex, "freecart");
        assertEquals(1, host.carts().size());
        host.run(alex, "freecart spawn");
        assertEquals(1, host.carts().size());
        assertEquals(host.text("max-carts-reached", "max", "1"), TestHost.last(alex));
        host.run(alex, "freecart");
        assertEquals(host.text("max-carts-reached", "max", "1"), TestHost.last(alex));

        // Placing an item obeys the same limit, and the refused item stays in the hand.
        alex.getInventory().setItemInMainHand(host.plugin.getCartHandler().getFreecartItem());
        rightClickBlock(alex, 5, 5, EquipmentSlot.HAND);
        assertEquals(1, host.carts().size());
        assertEquals(host.text("max-carts-reached", "max", "1"), TestHost.last(alex));
        assertNotNull(alex.getInventory().getItemInMainHand());

        // With the bypass permission the limit no longer applies.
        alex.grant("freecarts.bypass.cartlimit", true);
        host.run(alex, "freecart spawn");
        assertEquals(2, host.carts().size());

        // Without the spawn permission the command is refused even though the bypass is held.
        alex.grant("freecarts.spawn", false);
        host.run(alex, "freecart spawn");
        assertEquals(host.text("no-permission-spawn"), TestHost.last(alex));
        assertEquals(2, host.carts().size());
    }

    @Test
    void placingACartItemRestoresItsDataAndUsesOneItem() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        UUID alex = UUID.randomUUID();
        UUID bob = UUID.randomUUID();

        // Upgrades travel on the item as a serialized string under the upgrades key.
        CartUpgradeHandler.CartUpgrades upgrades = new CartUpgradeHandler.CartUpgrades();
        upgrades.engineLevel = 3;
        upgrades.nitroLevel = 1;
        // The argument meanings follow from the assertions below: 4 is the name colour index, 40
        // the fuel, 30 the health, alex the owner and bob the only authorized rider.
        ItemStack item = host.plugin.getCartHandler().createFreecartItem(null, Material.OAK_PLANKS, "Zoom", 4, 40, 30,
                alex, Set.of(bob));
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(host.key("upgrades"), PersistentDataType.STRING, upgrades.serialize());
        meta.getPersistentDataContainer().set(host.key("cart_model_id"), PersistentDataType.STRING, "simple_red");
        meta.getPersistentDataContainer().set(host.key("custom_lore"), PersistentDataType.STRING, "Fast|Red");
        item.setItemMeta(meta);
        // Two items, so placing one must leave one behind.
        item.setAmount(2);
        steve.getInventory().setItemInMainHand(item);

        // An off-hand click neither places nor cancels, even with the cart item in the main hand;
        // only the main-hand click places.
        assertFalse(rightClickBlock(steve, 5, 7, EquipmentSlot.OFF_HAND).isCancelled());
        assertTrue(host.carts().isEmpty());
        assertTrue(rightClickBlock(steve, 5, 7, EquipmentSlot.HAND).isCancelled());

        Minecart cart = host.carts().get(0);
        UUID id = cart.getUniqueId();
        // The cart sits at the clicked block's x and z, not centred, one block above the y 64
        // block that was clicked.
        assertEquals(new Location(cart.getWorld(), 5, 65, 7), cart.getLocation());
        PersistentDataContainer pdc = cart.getPersistentDataContainer();
        assertEquals("Zoom", pdc.get(host.key("cart_name"), PersistentDataType.STRING));
        assertEquals("Zoom", host.plugin.getOwnershipHandler().getCartName(id));
        assertEquals(4, pdc.get(host.key("name_color_index"), PersistentDataType.INTEGER));
        assertEquals(Material.OAK_PLANKS, cart.getDisplayBlockData().getMaterial());
        assertEquals(40, host.plugin.getFuelHandler().getCartFuelLevel(id));
        assertEquals(30, host.plugin.getHealthHandler().getCartHealth(id));
        assertEquals(alex, host.plugin.getOwnershipHandler().getOwner(id));
        assertEquals(Set.of(bob), host.plugin.getOwnershipHandler().getAuthorizedPlayers(id));
        CartUpgradeHandler.CartUpgrades placed = host.plugin.getUpgradeHandler().getOrCreateUpgrades(id);
        assertEquals(3, placed.engineLevel);
        assertEquals(1, placed.nitroLevel);
        assertEquals("simple_red", pdc.get(host.key("cart_model_id"), PersistentDataType.STRING));
        // A model id on the item puts an armor stand on the cart as its passenger.
        assertTrue(cart.getPassengers().get(0) instanceof ArmorStand);
        assertEquals("Fast|Red", host.plugin.getCartLoreHandler().getCartLore(id));
        assertEquals(host.text("cart-placed"), TestHost.last(steve));
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());

        // An item without an owner makes the placing player the owner; the last item is used up.
        steve.getInventory().setItemInMainHand(host.plugin.getCartHandler().getFreecartItem());
        rightClickBlock(steve, 9, 9, EquipmentSlot.HAND);
        Minecart second = host.carts().stream().filter(c -> c != cart).findFirst().orElseThrow();
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(second.getUniqueId()));
        ItemStack hand = steve.getInventory().getItemInMainHand();
        // A used-up slot may read back as null or as air, so both are accepted.
        assertTrue(hand == null || hand.getType() == Material.AIR);
    }

    @Test
    void freecartsCannotBeDestroyedAndAChunkLoadRestoresThem() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        // Gives a stone, simple_red cart to Steve himself and places it in chunk 2,2.
        host.run(steve, "freecart give cart Steve --block stone --model simple_red");
        steve.getInventory().setItemInMainHand(steve.getInventory().getItem(0));
        rightClickBlock(steve, 40, 40, EquipmentSlot.HAND);
        Minecart cart = host.carts().get(0);

        // Breaking by a player is cancelled and that player is told why.
        VehicleDestroyEvent byPlayer = new VehicleDestroyEvent(cart, steve);
        Bukkit.getPluginManager().callEvent(byPlayer);
        assertTrue(byPlayer.isCancelled());
        assertEquals(host.text("cannot-break"), TestHost.last(steve));
        int n = steve.received.size();
        // With no attacker the break is still cancelled, but no message is sent, so Steve's
        // message count stays the same.
        VehicleDestroyEvent byNothing = new VehicleDestroyEvent(cart, null);
        Bukkit.getPluginManager().callEvent(byNothing);
        assertTrue(byNothing.isCancelled());
        assertEquals(n, steve.received.size());

        // The cart comes back from disk as the server would load it: plain max speed, no display
        // block and no model stand.
        StandInWorld world = (StandInWorld) cart.getWorld();
        // Block 40,40 lies in chunk 2,2 because 40 divided by 16 rounds down to 2.
        assertTrue(world.unloadChunk(2, 2));
        cart.setMaxSpeed(0.4);
        cart.setDisplayBlockData(null);
        cart.getPassengers().get(0).remove();
        assertTrue(cart.getPassengers().isEmpty());

        // Reading the chunk's entities loads it again, which lets the plugin restore the speed,
        // the display block and a new model stand.
        world.getChunkAt(2, 2).getEntities();
        assertEquals(2.0, cart.getMaxSpeed(), 1e-9);
        assertEquals(Material.STONE, cart.getDisplayBlockData().getMaterial());
        ArmorStand stand = (ArmorStand) cart.getPassengers().get(0);
        assertEquals("simple_red",
                stand.getPersistentDataContainer().get(host.key("cart_model"), PersistentDataType.STRING));
        // The model handler now tracks the new stand, not the one that was removed.
        assertEquals(stand, host.plugin.getCartModelHandler().getModelStand(cart.getUniqueId()));
    }
}
