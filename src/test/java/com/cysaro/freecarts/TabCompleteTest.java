/*
 * Calls the registered /freecart tab completer directly, as the server would, for an operator, a
 * plain player and the console, and checks the offers at each argument depth. Each test gets a
 * fresh host with both players joined, and closes it afterwards. complete splits the typed text
 * with limit -1, so a trailing space yields an empty last word, which asks for the next word's
 * options. The expected lists are compared in order, so the completer's ordering is checked too.
 */
package com.cysaro.freecarts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Minecart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** What /freecart completes at each level, as the server asks the plug-in's completer. */
class TabCompleteTest {

    private TestHost host;
    private StandInPlayer op;
    private StandInPlayer alex;

    @BeforeEach
    void start() throws Exception {
        host = TestHost.start();
        op = host.join("Steve", true);
        alex = host.join("Alex", false);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /** The completions the server would offer for the typed line after "/freecart ". */
    private List<String> complete(CommandSender sender, String typed) {
        PluginCommand command = host.server.getPluginCommand("freecart");
        // With limit -1, "model " becomes ["model", ""] and "" becomes [""], so the completer
        // always gets at least one word.
        return command.getTabCompleter().onTabComplete(sender, command, "freecart", typed.split(" ", -1));
    }

    @Test
    void subCommandsFollowPermissionsAndTheTypedPrefix() {
        // The operator gets all seventeen subcommands and the plain player ten. The console gets
        // the first nine, without the player-only ones. Prefix matching ignores case, so "G"
        // yields gui and garage.
        assertEquals(List.of("delivery", "spawn", "give", "model", "admin", "reload", "fuelstation", "import",
                "export", "access", "pick", "customize", "gui", "storage", "garage", "variant", "autopilot"),
                complete(op, ""));
        assertEquals(List.of("delivery", "spawn", "access", "pick", "customize", "gui", "storage", "garage",
                "variant", "autopilot"), complete(alex, ""));
        assertEquals(List.of("delivery", "spawn", "give", "model", "admin", "reload", "fuelstation", "import",
                "export"), complete(host.server.getConsoleSender(), ""));
        assertEquals(List.of("gui", "garage"), complete(alex, "G"));
    }

    @Test
    void fixedWordsPlayersAndAmountsAtEachLevel() {
        assertEquals(List.of("list", "set", "remove"), complete(op, "model "));
        assertEquals(List.of("color", "lore", "paint", "name"), complete(op, "customize "));
        assertEquals(List.of("set", "show"), complete(op, "customize name s"));
        assertEquals(List.of("model", "give"), complete(op, "fuelstation "));
        assertEquals(List.of("import", "list", "info"), complete(op, "fuelstation model "));
        // Offers only the comma-separated values that start with the typed 2.
        assertEquals(List.of("2,2,2", "2,2,3"), complete(op, "fuelstation give 2"));
        assertEquals(List.of("cart", "fuelcan", "repairkit"), complete(op, "give "));
        // Online player names are filtered by prefix without regard to case, so "a" matches Alex.
        assertEquals(List.of("Alex"), complete(op, "give cart a"));
        assertEquals(List.of("1", "5", "10", "16", "32", "64"), complete(op, "give fuelcan Alex "));
        assertEquals(List.of("add", "remove", "list", "transfer"), complete(alex, "access "));
        assertEquals(List.of("Steve"), complete(alex, "access transfer St"));
        assertEquals(List.of("takeover", "remove", "info", "cleanup", "refuel", "locate", "repair", "dbstats"),
                complete(op, "admin "));
        assertEquals(List.of("Alex"), complete(op, "admin takeover A"));
        assertEquals(List.of("fuelcan", "repairkit"), complete(alex, "delivery "));
        assertEquals(List.of("1", "5", "10"), complete(alex, "delivery repairkit "));
        assertEquals(List.of("Alex"), complete(op, "garage Al"));
        assertEquals(List.of("follow", "depot", "off", "status"), complete(alex, "autopilot "));
        // Nothing is offered after access list.
        assertEquals(List.of(), complete(alex, "access list "));
    }

    @Test
    void blockAndModelFlags() {
        Set<String> models = host.plugin.getCartModelHandler().getAvailableModels().keySet();
        String model = models.iterator().next();
        // After the player name come the flags. Bare "--block" lists four block materials, matched
        // without regard to case. Bare "--model" offers at most the first five models in the
        // handler's key order, and a full model name is offered back.
        assertEquals(List.of("--block", "--model"), complete(op, "give cart Alex "));
        assertEquals(List.of("--model"), complete(op, "give cart Alex --m"));
        assertEquals(List.of("DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "IRON_BLOCK"),
                complete(op, "give cart Alex --block"));
        assertEquals(List.of("GOLD_BLOCK"), complete(op, "give cart Alex --block gold_b"));
        assertEquals(new ArrayList<>(models).subList(0, Math.min(5, models.size())),
                complete(op, "give cart Alex --model"));
        assertTrue(complete(op, "give cart Alex --model " + model).contains(model));
        assertEquals(List.of("--block"), complete(alex, "spawn "));
        assertEquals(List.of("GOLD_BLOCK"), complete(alex, "spawn --block GOLD_B"));
        // "x" matches no flag, so nothing is offered.
        assertEquals(List.of(), complete(alex, "spawn x"));
        assertTrue(complete(op, "model set ").containsAll(models));
    }

    @Test
    void cartNamesOnlyWhereThePlayerMayUseThem() {
        // Completion works per word: "pick red" offers the whole "Red Rocket", while "gui Red R"
        // offers only "Rocket". Other players see the name under gui only once authorised, and
        // under pick only with freecarts.admin.pick.
        Minecart cart = host.spawnCart(op);
        host.plugin.getOwnershipHandler().setCartName(cart.getUniqueId(), op.getUniqueId(), "Red Rocket");
        assertEquals(List.of("Red Rocket"), complete(op, "pick red"));
        assertEquals(List.of("Rocket"), complete(op, "gui Red R"));
        assertEquals(List.of("Red Rocket"), complete(op, "admin locate Red"));
        assertEquals(List.of(), complete(alex, "pick "));
        assertEquals(List.of(), complete(alex, "gui "));
        host.plugin.getOwnershipHandler().addAuthorizedPlayer(cart.getUniqueId(), op.getUniqueId(), alex.getUniqueId());
        assertEquals(List.of("Red Rocket"), complete(alex, "gui "));
        assertEquals(List.of(), complete(alex, "pick "));
        alex.grant("freecarts.admin.pick", true);
        assertEquals(List.of("Red Rocket"), complete(alex, "pick "));
    }
}
