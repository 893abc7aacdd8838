/*
 * Drives the garage feature through a running server the way a player would, and checks both the
 * messages and the YAML file the garage writes for each player. The tests cover storing carts with
 * an item, by command and when the owner quits. They also cover taking carts out, unlocking slots
 * in order against a permission, an item cost and a money cost, upgrading the garage level by
 * level, and paging through every garage in the finder. Each test starts its own host with the
 * config keys it needs, and the teardown closes it. Every garage check re-reads the player's file
 * from disk.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.title;
import static com.cysaro.freecarts.TestHost.top;
import static com.cysaro.freecarts.TestHost.useOnBlock;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Minecart;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cysaro.freecarts.util.CustomItemUtil;

import standin.entity.StandInPlayer;

/** Garage (YAML storage) and auto-garage jobs, run as a player would. */
class GarageJobsTest {

    /**
     * Set anew by each test; it stays null if starting the host throws, and the teardown checks
     * for that.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /**
     * Loads the file fresh on each call, so an assertion sees what is on disk at that moment and
     * not an earlier read.
     */
    private YamlConfiguration garageData(StandInPlayer player) {
        return YamlConfiguration.loadConfiguration(host.garageFile(player));
    }

    @Test
    void storesByItemUseAndPickRefusesWhenFullAndTakesACartOut() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true);
        StandInPlayer steve = host.join("Steve", true);

        host.type(steve, "freecart garage Nobody");
        // An unknown name is refused before any window opens, and the message carries the name
        // exactly as typed.
        assertEquals(host.text("player-not-found", "player", "Nobody"), TestHost.last(steve));

        // A cart item used on a block goes into the first slot
        host.run(steve, "freecart give");
        useOnBlock(steve);
        assertEquals(host.text("garage-cart-stored"), TestHost.last(steve));
        assertTrue(steve.getInventory().getItemInMainHand() == null
                || steve.getInventory().getItemInMainHand().getType() == Material.AIR);
        // Stored carts are keyed by slot index from 0, so the first slot is carts.0.
        assertTrue(garageData(steve).contains("carts.0"));

        // One free slot only: the next one is refused and the item stays in hand
        host.run(steve, "freecart give");
        useOnBlock(steve);
        // Only one slot is unlocked at the start, so with one cart already stored the count reads
        // 1 of 1 and the second cart is refused.
        assertEquals(host.text("garage-full", "current", "1", "max", "1"), TestHost.last(steve));
        assertEquals(Material.MINECART, steve.getInventory().getItemInMainHand().getType());

        // The garage window shows the stored cart, then a click takes it out in front of the player
        host.type(steve, "freecart garage");
        assertEquals(host.text("garage-player"), title(steve));
        // Index 0 holds the stored cart, index 1 the next slot still locked as a red pane, and
        // index 22 a barrier item.
        assertEquals(Material.MINECART, top(steve, 0).getType());
        assertEquals(Material.RED_STAINED_GLASS_PANE, top(steve, 1).getType());
        assertEquals(Material.BARRIER, top(steve, 22).getType());
        // The count is taken before the click because the new cart shows up only after a tick.
        int before = host.carts().size();
        click(steve, 0);
        host.tick(1);
        assertEquals(before + 1, host.carts().size());
        assertFalse(garageData(steve).contains("carts.0"));

        Minecart cart = host.carts().get(host.carts().size() - 1);
        // The expected spot is two blocks along the player's facing direction, and the cart must
        // land within 0.5 of it.
        Location ahead = steve.getLocation().add(steve.getLocation().getDirection().multiply(2));
        assertTrue(cart.getLocation().distance(ahead) < 0.5, cart.getLocation() + " vs " + ahead);

        // /freecart pick on the placed cart stores it again
        assertEquals(steve.getUniqueId(), host.plugin.getOwnershipHandler().getOwner(cart.getUniqueId()));
        lookAt(steve, cart);
        host.run(steve, "freecart pick");
        assertEquals(host.text("garage-cart-stored"), TestHost.last(steve));
        // The picked cart entity is removed, and slot 0, freed by the take-out, is filled again.
        assertTrue(cart.isDead());
        assertTrue(garageData(steve).contains("carts.0"));
    }

    @Test
    void unlocksSlotsOneAtATimeWithPermissionItemsAndMoney() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true);
        StandInPlayer steve = host.join("Steve", true);
        // The expected material text is built with the plugin's own requirement formatter, so it
        // matches however a plain iron block is named.
        String iron = CustomItemUtil.formatRequirement(Material.IRON_BLOCK, -1, null, null);

        host.type(steve, "freecart garage");
        // Clicking index 2 (slot 3) while slot 2 is still locked is refused with a message naming
        // slot 2, so slots open strictly in order.
        click(steve, 2);
        assertEquals(host.text("garage-slot-unlock", "slotNumber", "2"), TestHost.last(steve));
        // The requirements are reported one at a time: first one iron block, and after it is
        // given, a cost of 500.
        click(steve, 1);
        assertEquals(host.text("garage-unlock-need-material", "amount", "1", "material", iron), TestHost.last(steve));
        steve.getInventory().addItem(new ItemStack(Material.IRON_BLOCK, 1));
        click(steve, 1);
        assertEquals(host.text("garage-unlock-need-money", "cost", "500.0"), TestHost.last(steve));

        // A balance of 600 minus the cost of 500 leaves the 100 checked below, and the iron block
        // is taken from the inventory.
        host.server.economy().setBalance(steve.getUniqueId(), 600);
        click(steve, 1);
        assertEquals(host.text("garage-slot-unlocked", "slot", "2"), TestHost.last(steve));
        assertEquals(100, host.server.economy().getBalance(steve.getUniqueId()), 0.001);
        assertFalse(holds(steve, Material.IRON_BLOCK));
        assertEquals(2, garageData(steve).getInt("unlocked-slots"));
        host.tick(1);
        assertEquals(host.text("garage-player"), title(steve));
        // Once unlocked, index 1 turns into a light gray pane for an empty open slot, and clicking
        // it again only repeats the unlocked message.
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, top(steve, 1).getType());
        click(steve, 1);
        assertEquals(host.text("garage-slot-unlocked", "slot", "2"), TestHost.last(steve));

        // Without freecarts.garage.slots.N the slot is shown restricted; a permission lost while
        // the window is open is checked again at the click
        StandInPlayer alex = host.join("Alex", false);
        host.type(alex, "freecart garage");
        // Alex joins without the flag Steve had, so index 1 is black until
        // freecarts.garage.slots.2 is granted. Index 2 stays black because only that one
        // permission is given.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(alex, 1).getType());
        alex.grant("freecarts.garage.slots.2", true);
        host.type(alex, "freecart garage");
        assertEquals(Material.RED_STAINED_GLASS_PANE, top(alex, 1).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(alex, 2).getType());
        alex.grant("freecarts.garage.slots.2", false);
        click(alex, 1);
        // The refusal is the second to last message; the last line names the permission that slot
        // 2 needs.
        assertEquals(host.text("garage-slot-no-permission"), alex.received.get(alex.received.size() - 2));
        assertEquals(host.plugin.translateColors("&7Required: &efreecarts.garage.slots.2"), TestHost.last(alex));

        // Someone else's garage: its locked slots are not for the viewer to unlock
        alex.grant("freecarts.garage.slots.2", true);
        host.type(steve, "freecart garage Alex");
        assertEquals(host.text("garage-another-player", "ownerName", "Alex"), title(steve));
        assertEquals(Material.RED_STAINED_GLASS_PANE, top(steve, 1).getType());
        // Counting messages before the click shows that a click on a locked slot in someone else's
        // garage sends nothing at all.
        int seen = steve.received.size();
        click(steve, 1);
        assertEquals(seen, steve.received.size());
    }

    @Test
    void upgradesTheGarageThroughLevelsOneToFourUnlockingRenaming() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.garage.upgrades.enabled", true);
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart");
        Minecart cart = host.carts().get(0);
        lookAt(steve, cart);
        host.run(steve, "freecart customize name set Rusty");
        // With upgrades on, renaming needs level 1, so naming the cart before any upgrade is
        // refused; the refusal is the second to last line.
        assertEquals(host.text("garage-feature-locked-rename"), steve.received.get(steve.received.size() - 2));

        host.type(steve, "freecart garage");
        // Index 20 is the upgrade anvil, and its first click with no blocks held asks for 5 iron
        // blocks.
        assertEquals(Material.ANVIL, top(steve, 20).getType());
        click(steve, 20);
        assertEquals(host.text("garage-upgrade-need-material", "amount", "5",
                "material", CustomItemUtil.formatRequirement(Material.IRON_BLOCK, -1, null, null)), TestHost.last(steve));

        // Level N costs amounts[N-1] of blocks[N-1] and unlocks features[N-1]; the balance is
        // reset to 10000 before each level.
        Material[] blocks = {Material.IRON_BLOCK, Material.GOLD_BLOCK, Material.DIAMOND_BLOCK, Material.NETHERITE_BLOCK};
        int[] amounts = {5, 5, 3, 2};
        String[] features = {"Cart Renaming", "Name Color Customization", "Custom Lore", "Paint Customization"};
        for (int level = 1; level <= 4; level++) {
            steve.getInventory().addItem(new ItemStack(blocks[level - 1], amounts[level - 1]));
            host.server.economy().setBalance(steve.getUniqueId(), 10000);
            // The window is reopened each round so that index 20 shows the anvil for the current
            // level.
            host.type(steve, "freecart garage");
            click(steve, 20);
            assertEquals(host.text("garage-upgraded", "level", String.valueOf(level), "feature", features[level - 1]),
                    TestHost.last(steve));
            assertFalse(holds(steve, blocks[level - 1]));
            host.tick(5);
            assertEquals(host.text("garage-player"), title(steve));
        }
        assertEquals(4, garageData(steve).getInt("garage-level"));
        // The balance was 10000 just before level 4 and ends at 0, so that last upgrade took all
        // of it.
        assertEquals(0, host.server.economy().getBalance(steve.getUniqueId()), 0.001);
        // At level 4 the anvil lore shows the max-level line, and a further click is refused.
        assertTrue(top(steve, 20).getItemMeta().getLore().contains(host.text("garage-max-level")));
        click(steve, 20);
        assertEquals(host.text("garage-level-maxed"), TestHost.last(steve));

        // The same rename that was refused at the start now succeeds.
        host.run(steve, "freecart customize name set Rusty");
        assertEquals(host.text("cart-named", "name", "Rusty"), TestHost.last(steve));
    }

    @Test
    void finderListsEveryGarageByPagesAndOpensOne() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true);
        // Thirty garage files named by random UUIDs, each with 1 to 3 unlocked slots, plus one
        // empty file whose name is not a UUID.
        File folder = new File(host.plugin.getDataFolder(), "garage/playerdata");
        folder.mkdirs();
        for (int i = 0; i < 30; i++) {
            YamlConfiguration data = new YamlConfiguration();
            data.set("unlocked-slots", 1 + i % 3);
            data.save(new File(folder, UUID.randomUUID() + ".yml"));
        }
        new File(folder, "not-a-player.yml").createNewFile();
        StandInPlayer steve = host.join("Steve", true);

        host.type(steve, "freecart garage");
        // Index 24 of the garage window opens the finder, which shows after one tick.
        click(steve, 24);
        host.tick(1);
        String finder = host.plugin.translateColors("&8&lGarage Finder");
        assertEquals(finder, title(steve));
        // The 30 files fill 28 head slots on the first page and 2 on the second, so the extra file
        // adds no head. The arrow at 50 shows only while a later page exists, and the arrow at 48
        // only after the first page.
        assertEquals(28, heads(steve));
        assertEquals(Material.ARROW, top(steve, 50).getType());
        assertNotEquals(Material.ARROW, top(steve, 48).getType());

        click(steve, 50);
        host.tick(1);
        assertEquals(finder, title(steve));
        assertEquals(2, heads(steve));
        assertEquals(Material.ARROW, top(steve, 48).getType());
        assertNotEquals(Material.ARROW, top(steve, 50).getType());

        // The head's owning player identifies the garage at index 10, so the title can be matched
        // to that owner's name.
        UUID owner = ((org.bukkit.inventory.meta.SkullMeta) top(steve, 10).getItemMeta()).getOwningPlayer().getUniqueId();
        click(steve, 10);
        assertEquals(host.text("garage-another-player", "ownerName",
                String.valueOf(host.plugin.getOwnershipHandler().getPlayerName(owner))), title(steve));
    }

    private static boolean holds(StandInPlayer player, Material material) {
        // Empty inventory slots come back as null and are skipped.
        return java.util.Arrays.stream(player.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == material);
    }

    private static int heads(StandInPlayer player) {
        int n = 0;
        // Scans all 54 slots of the six-row finder window and counts the player heads.
        for (int i = 0; i < 54; i++) {
            if (top(player, i) != null && top(player, i).getType() == Material.PLAYER_HEAD) n++;
        }
        return n;
    }

    @Test
    void ownerQuitStoresCartsAtOnceWhenNoAuthorizedPlayerIsOnline() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.garage.auto-garage.enabled", true);
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart");
        Minecart cart = host.carts().get(0);

        // With no other player online who holds access, the quit stores the cart at once, without
        // waiting any ticks.
        host.server.quit(steve);
        assertTrue(cart.isDead());
        assertTrue(host.carts().isEmpty());
        assertTrue(garageData(steve).contains("carts.0"));

        steve = host.join("Steve", true);
        host.type(steve, "freecart garage");
        // Joining again under the same name shows the stored cart at index 0.
        assertEquals(Material.MINECART, top(steve, 0).getType());
    }

    @Test
    void keepWindowLetsAnAuthorizedPlayerKeepTheCartAndRefusesLateClicks() throws Exception {
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.garage.auto-garage.enabled", true);
        // The keep window comes from a reload, which re-reads the auto-garage settings
        host.plugin.getConfig().set("freecarts.garage.auto-garage.keep-window-seconds", 2);
        host.plugin.saveConfig();
        // The reload is sent from the console, so no player permission is involved.
        host.server.dispatchCommand(host.server.getConsoleSender(), "freecart reload");

        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        // Each round moves Steve 5 more blocks along x before spawning, so the carts stand apart.
        // It then gives Alex access to the cart just spawned.
        for (int i = 0; i < 2; i++) {
            steve.teleport(steve.getLocation().add(5 * i, 0, 0));
            host.run(steve, "freecart");
            lookAt(steve, host.carts().get(i));
            host.run(steve, "freecart access add Alex");
        }
        List<Minecart> both = host.carts();
        String name = host.plugin.getOwnershipHandler().getCartName(both.get(1).getUniqueId());

        // Alex is online and has access, so the quit opens a 2 second window instead of storing
        // the carts. Alex gets a notice per cart, the keep button comes last, and both carts stay.
        host.server.quit(steve);
        assertEquals(host.text("auto-garage-keep-button"), TestHost.last(alex));
        assertTrue(alex.received.contains(host.text("auto-garage-notify", "cart_name", name,
                "owner_name", "Steve", "seconds", "2")));
        assertFalse(both.get(0).isDead());
        assertFalse(both.get(1).isDead());

        // Keep the first one; the second goes to the garage when the window ends
        String first = both.get(0).getUniqueId().toString();
        // A cart is kept by sending its UUID as text to the keep command.
        host.run(alex, "freecart _autogarage_keep " + first);
        assertEquals(host.text("auto-garage-kept", "cart_name",
                host.plugin.getOwnershipHandler().getCartName(both.get(0).getUniqueId())), TestHost.last(alex));
        // Two seconds are 40 ticks. After 39 the unkept cart still stands, the 40th stores it, and
        // the kept cart is left in the world.
        host.tick(39);
        assertFalse(both.get(1).isDead());
        host.tick(1);
        assertFalse(both.get(0).isDead());
        assertTrue(both.get(1).isDead());
        assertTrue(garageData(steve).contains("carts.0"));

        // Once the window has ended, both the stored cart and the kept cart answer with the
        // expired message.
        host.run(alex, "freecart _autogarage_keep " + both.get(1).getUniqueId());
        assertEquals(host.text("auto-garage-keep-expired"), TestHost.last(alex));
        host.run(alex, "freecart _autogarage_keep " + first);
        assertEquals(host.text("auto-garage-keep-expired"), TestHost.last(alex));
    }
}
