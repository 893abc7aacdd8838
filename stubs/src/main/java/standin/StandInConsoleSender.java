// Stand-in host: in-memory implementation of the server console (org.bukkit.command.ConsoleCommandSender).
package standin;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsoleSender implements ConsoleCommandSender {
    /** Every message sent to the console, colour codes removed, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        String plain = message == null ? "null" : message.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
        received.add(plain);
        System.out.println(plain);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
