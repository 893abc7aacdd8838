/*
 * Starts the plug-in and checks that enabling logs its final line and writes the default files
 * into the data folder. It then gives a fuel can by command and compares it with the handler's own
 * item. Last, it closes the host and checks the disable log.
 */
package com.cysaro.freecarts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

class StartTest {

    @Test
    void enablesWritesItsFilesGivesAFuelCanAndStops() throws Exception {
        TestHost host = TestHost.start();
        assertTrue(host.plugin.isEnabled());
        assertTrue(host.log.contains("FreeCarts enabled!"), "onEnable ran to its end");
        File data = host.plugin.getDataFolder();
        for (String path : new String[] {"config.yml", "lang/en.yml", "garage/garage-slots.yml",
                "models/carts/paint_colors.yml", "models/fuelstation/default/gas_pump(towards-x).txt"}) {
            assertTrue(new File(data, path).isFile(), path);
        }

        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart give fuelcan");
        ItemStack can = steve.getInventory().getItem(0);
        assertNotNull(can);
        assertEquals(Material.HONEY_BOTTLE, can.getType());
        // isSimilar compares type and meta but not amount, so the given can must match a freshly
        // made one whatever its stack size.
        assertTrue(can.isSimilar(host.plugin.getFuelCanHandler().createFuelCanItem()));
        assertEquals(host.text("fuelcan-given", "amount", "1"), TestHost.last(steve));

        host.close();
        assertFalse(host.plugin.isEnabled());
        assertTrue(host.log.contains("FreeCarts disabled!"), "onDisable ran to its end");
    }
}
