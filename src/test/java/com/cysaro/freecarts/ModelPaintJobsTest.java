/*
 * Drives the plug-in through a TestHost to check cart models, the paint purchase menu and the
 * rider action bar. Each test starts its own host, joins players, sends commands or inventory
 * clicks, and then checks chat lines, window titles, entity state, files in the data folder and
 * economy balances. modelData reads the helmet custom model data of the stand riding a cart, and
 * it is how the tests tell which model a cart carries. Every test closes its host at the end. The
 * paint test also restarts the host to check what survives on disk.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.title;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Minecart;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** Cart models, paint and the action bar. */
class ModelPaintJobsTest {

    /**
     * Assumes the cart's first passenger is an armor stand wearing a helmet with item meta; a
     * plain cart with no passengers makes get(0) throw instead of returning a value.
     */
    private static int modelData(Minecart cart) {
        ArmorStand stand = (ArmorStand) cart.getPassengers().get(0);
        return stand.getEquipment().getHelmet().getItemMeta().getCustomModelData();
    }

    @Test
    void modelStandRidesTheCartTurnsWithItAndCarriesTheRider() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.placeModelCart(alex, "simple_blue");
        // The placed cart carries the same custom model data that models.yml lists for
        // simple_blue, as the next test reads from the file.
        assertEquals(11189801, modelData(cart));

        lookAt(steve, cart);
        host.run(steve, "freecart model set simple_red");
        assertEquals(host.text("cart-model-apply-success"), TestHost.last(steve));
        // Setting a new model still leaves exactly one passenger, so the change does not stack a
        // second stand on the cart.
        assertEquals(1, cart.getPassengers().size());
        ArmorStand stand = (ArmorStand) cart.getPassengers().get(0);
        assertEquals(11189804, modelData(cart));

        // Right-clicking a model cart seats the rider on the stand, not on the cart.
        rightClick(alex, cart);
        assertEquals(stand, alex.getVehicle());
        // After one tick, a velocity along negative X must give a yaw of 90 and a velocity along
        // positive Z a yaw of 0, so the stand's facing follows the cart's direction of travel.
        cart.setVelocity(new Vector(-0.5, 0, 0));
        host.tick(1);
        assertEquals(90.0f, stand.getLocation().getYaw(), 0.01f);
        cart.setVelocity(new Vector(0, 0, 0.5));
        host.tick(1);
        assertEquals(0.0f, stand.getLocation().getYaw(), 0.01f);

        cart.setVelocity(new Vector());
        lookAt(steve, cart);
        // Removing the model must despawn the stand, move the rider back onto the cart itself, and
        // leave the handler with no model id for the cart.
        host.run(steve, "freecart model remove");
        assertEquals(host.text("cart-model-remove"), TestHost.last(steve));
        assertFalse(stand.isValid());
        assertEquals(cart, alex.getVehicle());
        assertNull(host.plugin.getCartModelHandler().getModelId(cart));
        host.close();
    }

    @Test
    void modelCommandsRefuseUnknownModelsAndPlayersWithoutPermissionAndReloadReadsModelsYml() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        // spawnAndLook returns a cart the operator is already looking at, so model set targets it
        // without a separate lookAt.
        Minecart cart = host.spawnAndLook(steve);

        host.run(steve, "freecart model set nosuch");
        assertEquals(host.text("cart-model-apply-failed"), TestHost.last(steve));
        // A give with an unknown model leaves the first inventory slot empty.
        host.run(steve, "freecart give cart Steve --model nosuch");
        assertNull(steve.getInventory().getItem(0));
        host.run(alex, "freecart model list");
        // The player joined without the true flag is refused even the read-only list.
        assertEquals(host.text("no-permission"), TestHost.last(alex));

        File modelsFile = new File(host.plugin.getDataFolder(), "models/carts/models.yml");
        YamlConfiguration models = YamlConfiguration.loadConfiguration(modelsFile);
        // The shipped file has twelve entries. The test then adds rocket with data 42 and deletes
        // simple_black. After reload, rocket is listed and applies while simple_black is refused,
        // so reload rereads models.yml.
        assertEquals(12, models.getConfigurationSection("models").getKeys(false).size());
        assertEquals(11189801, models.getInt("models.simple_blue.custom-model-data"));
        models.set("models.rocket.name", "Rocket");
        models.set("models.rocket.custom-model-data", 42);
        models.set("models.simple_black", null);
        models.save(modelsFile);
        host.run(steve, "freecart reload");
        host.run(steve, "freecart model list");
        // A list line must carry both the display name and the key.
        assertTrue(steve.received.stream().anyMatch(line -> line.contains("Rocket") && line.contains("rocket")));
        host.run(steve, "freecart model set rocket");
        assertEquals(42, modelData(cart));
        host.run(steve, "freecart model set simple_black");
        assertEquals(host.text("cart-model-apply-failed"), TestHost.last(steve));
        host.close();
    }

    @Test
    void paintMenuBuysAColourWithMoneyAndRecordsIt() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.placeModelCart(alex, "simple_blue");
        PaintOwnershipHandler paints = host.plugin.getPaintOwnershipHandler();
        // 1500 pays for one 1000.0 colour and leaves 500, so the later yellow purchase fails for
        // lack of money.
        host.server.economy().setBalance(alex.getUniqueId(), 1500);

        lookAt(alex, cart);
        host.run(alex, "freecart variant");
        // The variant command opens the buy-colours menu, and the colour of the placed model
        // counts as unlocked before any purchase.
        assertEquals(host.text("paint-buy-colors"), title(alex));
        assertTrue(paints.hasColorUnlocked(alex.getUniqueId(), "simple", "blue"));
        assertFalse(paints.hasColorUnlocked(alex.getUniqueId(), "simple", "red"));

        click(alex, 13);
        // Slot 13 is red at 1000.0. The purchase is written to player-owned-paints.yml right away,
        // under the player's UUID as model base plus colour entries.
        assertEquals(host.text("paint-purchased", "color", "Red", "cost", "1000.0"), TestHost.last(alex));
        assertEquals(500, host.server.economy().getBalance(alex.getUniqueId()), 0.001);
        YamlConfiguration owned = YamlConfiguration.loadConfiguration(
                new File(host.plugin.getDataFolder(), "models/carts/player-owned-paints.yml"));
        assertTrue(owned.getStringList(alex.getUniqueId() + ".owned_paints").containsAll(List.of("simple_blue", "simple_red")));

        // After one tick the same menu is open again, so a second click on red takes the
        // already-owned path without charging, and slot 14 (yellow) is refused at a balance of
        // 500.
        host.tick(1);
        assertEquals(host.text("paint-buy-colors"), title(alex));
        click(alex, 13);
        assertEquals(host.text("paint-already-owned"), TestHost.last(alex));
        click(alex, 14);
        assertEquals(host.text("paint-cannot-afford", "cost", "1000.0"), TestHost.last(alex));
        assertEquals(500, host.server.economy().getBalance(alex.getUniqueId()), 0.001);
        assertFalse(paints.hasColorUnlocked(alex.getUniqueId(), "simple", "yellow"));

        // restart returns a new host, and its handler must read red back from disk.
        host = host.restart();
        assertTrue(host.plugin.getPaintOwnershipHandler().hasColorUnlocked(alex.getUniqueId(), "simple", "red"));
        host.close();
    }

    @Test
    void variantNeedsAModelAndTheOwner() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        StandInPlayer bob = host.join("Bob", false);
        Minecart plainCart = host.spawnAndLook(bob);
        Minecart modelCart = host.placeModelCart(alex, "simple_blue");
        // The non-owner is refused on another player's model cart, and on his own plain cart he
        // gets the no-model message, so variant needs both ownership and a model.
        lookAt(bob, modelCart);
        host.run(bob, "freecart variant");
        assertEquals(host.text("not-owner"), TestHost.last(bob));
        lookAt(bob, plainCart);
        host.run(bob, "freecart variant");
        assertEquals(host.text("cart-no-custom-model"), TestHost.last(bob));
        host.close();
    }

    @Test
    void ridersSeeFuelHealthEverySecondAndTheMenuHidesAPart() throws Exception {
        TestHost host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(alex);
        rightClick(alex, cart);
        // Cleared after mounting, so only lines sent while riding are counted; 20 ticks yield
        // exactly one bar, one per second, showing fuel and health.
        alex.received.clear();
        host.tick(20);
        List<String> bars = alex.received.stream().filter(line -> line.startsWith("[actionbar] ")).toList();
        assertEquals(1, bars.size());
        assertEquals("[actionbar] §a⛽ §e100% §7| §a❤ 100%", bars.get(0));

        // Opens the cart's own GUI by name; slot 20 there opens the action bar menu, whose slot 10
        // toggles the fuel part off and then on again.
        host.run(alex, "freecart gui " + host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        click(alex, 20);
        host.tick(1);
        assertEquals(host.text("main-gui-actionbar-menu-name"), title(alex));
        click(alex, 10);
        host.tick(20);
        assertEquals("[actionbar] §a❤ 100%", TestHost.last(alex));
        click(alex, 10);
        host.tick(20);
        assertTrue(TestHost.last(alex).startsWith("[actionbar] §a⛽"));

        // Players in creative mode get no action bar.
        alex.setGameMode(GameMode.CREATIVE);
        // Cleared so that anything sent during the next two seconds, which in survival would be
        // two bars, shows up.
        alex.received.clear();
        host.tick(40);
        assertTrue(alex.received.isEmpty());
        host.close();
    }
}
