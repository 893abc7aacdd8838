package com.cysaro.freecarts;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;
import standin.entity.StandInPlayer;

/**
 * JUnit helper: starts the stand-in host in a fresh folder with the plug-in from target/classes,
 * loaded through the test class loader so tests can reach the plug-in's objects.
 */
public final class TestHost implements AutoCloseable {

    public final File dir;
    public final StandInServer server;
    public final FreeCarts plugin;

    private TestHost(File dir, Object... settings) {
        this.dir = dir;
        this.server = StandInServer.start(dir);
        this.plugin = (FreeCarts) server.loadPlugin(new File("target/classes"), TestHost.class.getClassLoader());
        // Tests stay off the network: bStats is switched off as a server owner would, and the
        // update check only runs where a test points it at its own server.
        plugin.saveDefaultConfig();
        File bstats = new File(dir, "plugins/bStats/config.yml");
        if (!bstats.exists()) {
            YamlConfiguration off = new YamlConfiguration();
            off.set("enabled", false);
            try {
                off.save(bstats);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            plugin.getConfig().set("update-checker.enabled", false);
        }
        // Settings given as path/value pairs are saved into config.yml before the plug-in enables.
        for (int i = 0; i < settings.length; i += 2) {
            plugin.getConfig().set((String) settings[i], settings[i + 1]);
        }
        plugin.saveConfig();
        server.enablePlugins();
    }

    public static TestHost start(Object... settings) throws IOException {
        return new TestHost(Files.createTempDirectory("freecarts").toFile(), settings);
    }

    /** Starts a new host on the same folder (the saved data stays). */
    public TestHost restart() {
        close();
        return new TestHost(dir);
    }

    public StandInPlayer join(String name, boolean op) {
        return server.join(name, op, false);
    }

    public void run(StandInPlayer player, String commandLine) {
        player.performCommand(commandLine);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The plug-in's text for a key with the placeholders given as name/value pairs, as a player sees it. */
    public String text(String key, String... pairs) {
        String text = plugin.getLanguageManager().getMessage(key);
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return plugin.translateColors(text);
    }

    public static String last(StandInPlayer player) {
        List<String> received = player.received;
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    @Override
    public void close() {
        server.disablePlugins();
    }
}
