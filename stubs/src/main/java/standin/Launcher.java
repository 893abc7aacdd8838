// Stand-in host: console launcher; loads the plug-in jars named on the command line and reads commands from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(new File("").getAbsoluteFile());
        // A real server shows a player's messages only to that player's client; here every message
        // a player is sent goes to stdout with the player's name in front and colour codes
        // removed.
        server.playerEcho = (player, text) -> System.out.println(player.getName() + " > " + strip(text));
        for (String arg : args) {
            File jar = new File(arg);
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Launcher.class.getClassLoader());
            server.loadPlugin(jar, loader);
        }
        server.enablePlugins();
        server.getLogger().info("Done. Commands: join <name> [op] [bedrock], quit <name>, as <name> <command>, "
                + "eco <name> <amount>, tick [n], stop; any other line is a console command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                handle(server, line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.disablePlugins();
        System.exit(0);
    }

    private static void handle(StandInServer server, String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join":
                if (w.length < 2) {
                    System.out.println("Usage: join <name> [op] [bedrock]");
                    return;
                }
                boolean op = false;
                boolean bedrock = false;
                for (int i = 2; i < w.length; i++) {
                    op |= w[i].equalsIgnoreCase("op");
                    bedrock |= w[i].equalsIgnoreCase("bedrock");
                }
                server.join(w[1], op, bedrock);
                return;
            case "quit":
            case "as":
                if (w.length < (w[0].equals("quit") ? 2 : 3)) {
                    System.out.println(w[0].equals("quit") ? "Usage: quit <name>" : "Usage: as <name> <command line>");
                    return;
                }
                Player player = server.getPlayerExact(w[1]);
                if (player == null) {
                    System.out.println("Unknown player: " + w[1]);
                } else if (w[0].equals("quit")) {
                    server.quit(player);
                } else {
                    String command = line.split("\\s+", 3)[2];
                    player.performCommand(command.startsWith("/") ? command.substring(1) : command);
                }
                return;
            case "eco":
                if (w.length < 3) {
                    System.out.println("Usage: eco <name> <amount>");
                    return;
                }
                try {
                    double amount = Double.parseDouble(w[2]);
                    server.economy().setBalance(server.getOfflinePlayer(w[1]).getUniqueId(), amount);
                    System.out.println("Balance of " + w[1] + " set to " + amount);
                } catch (NumberFormatException e) {
                    System.out.println("Not a number: " + w[2]);
                }
                return;
            case "tick":
                try {
                    // A real server advances its own ticks, about twenty a second; here time,
                    // scheduled tasks and world ticks move only when a tick line is entered.
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        server.tick();
                    }
                } catch (NumberFormatException e) {
                    System.out.println("Usage: tick [n]");
                }
                return;
            default:
                server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static String strip(String text) {
        return text == null ? "null" : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
