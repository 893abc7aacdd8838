// Stand-in host: the vanilla console commands "execute in <dimension> run ..." and "summon <type> [x y z] [nbt]".
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Runs the two vanilla commands the plug-in dispatches: summon spawns the entity type at the given
 * place (absolute or "~" relative coordinates) with the scoreboard Tags of its SNBT and, riding it,
 * the entities of its Passengers list (each with its own id, Tags and Passengers); the other SNBT
 * fields are read and left out. "execute in" runs the summon in the named dimension.
 */
final class StandInSummon {

    private StandInSummon() {
    }

    /** Whether the line is one of these commands (by its first word). */
    static boolean handles(String label) {
        return label.equals("execute") || label.equals("summon")
                || label.equals("minecraft:execute") || label.equals("minecraft:summon");
    }

    /** Runs the line; a failure tells the sender why and gives false. */
    static boolean run(StandInServer server, CommandSender sender, String line) {
        World world = server.getWorlds().get(0);
        String rest = line.trim();
        try {
            if (firstWord(rest).endsWith("execute")) {
                String[] w = rest.split("\\s+", 5);
                // Only the form execute in <dimension> run <command> is accepted, and the inner
                // command must be summon; vanilla execute takes many more subcommands and lets
                // them chain.
                if (w.length < 5 || !w[1].equals("in") || !w[3].equals("run")) {
                    throw new IllegalArgumentException("Unknown or incomplete command: " + line);
                }
                world = dimension(server, w[2]);
                rest = w[4].trim();
            }
            if (!firstWord(rest).endsWith("summon")) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + line);
            }
            summon(world, rest.substring(firstWord(rest).length()).trim());
            return true;
        } catch (IllegalArgumentException e) {
            sender.sendMessage(e.getMessage());
            return false;
        }
    }

    private static String firstWord(String text) {
        int space = text.indexOf(' ');
        return (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
    }

    /** minecraft:overworld is the main world, the_nether / the_end the first world of that kind, else the world by its lower-cased name. */
    private static World dimension(StandInServer server, String key) {
        String name = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        World.Environment kind = name.equals("overworld") ? World.Environment.NORMAL
                : name.equals("the_nether") ? World.Environment.NETHER
                : name.equals("the_end") ? World.Environment.THE_END : null;
        for (World world : server.getWorlds()) {
            if (kind != null ? world.getEnvironment() == kind : world.getName().toLowerCase(Locale.ROOT).equals(name)) {
                return world;
            }
        }
        throw new IllegalArgumentException("Unknown dimension '" + key + "'");
    }

    private static void summon(World world, String args) {
        int nbtStart = args.indexOf('{');
        String[] w = (nbtStart < 0 ? args : args.substring(0, nbtStart)).trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty()) {
            throw new IllegalArgumentException("Unknown or incomplete command: summon");
        }
        EntityType type = entityType(w[0]);
        Location source = world.getSpawnLocation();
        Location at = source.clone();
        if (w.length >= 4) {
            at = new Location(world, coordinate(w[1], source.getX()), coordinate(w[2], source.getY()),
                    coordinate(w[3], source.getZ()));
        } else if (w.length != 1) {
            throw new IllegalArgumentException("Incomplete position: " + args);
        }
        Map<String, Object> nbt = nbtStart < 0 ? new LinkedHashMap<>() : new Reader(args.substring(nbtStart)).compound();
        spawn(world, type, at, nbt);
    }

    private static EntityType entityType(String id) {
        String name = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        EntityType type = EntityType.fromName(name);
        if (type == null || !type.isSpawnable()) {
            throw new IllegalArgumentException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
        }
        return type;
    }

    private static double coordinate(String text, double origin) {
        try {
            // Only the "~" form counts as relative here; vanilla also takes "^" local coordinates,
            // which this stub reports as an invalid position.
            if (text.startsWith("~")) {
                return origin + (text.length() == 1 ? 0 : Double.parseDouble(text.substring(1)));
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid position: " + text);
        }
    }

    @SuppressWarnings("unchecked")
    private static Entity spawn(World world, EntityType type, Location at, Map<String, Object> nbt) {
        Entity entity = world.spawnEntity(at, type);
        if (nbt.get("Tags") instanceof List<?> tags) {
            for (Object tag : tags) {
                entity.addScoreboardTag(String.valueOf(tag));
            }
        }
        if (nbt.get("Passengers") instanceof List<?> passengers) {
            for (Object passenger : passengers) {
                if (passenger instanceof Map<?, ?> data && data.get("id") instanceof String id) {
                    entity.addPassenger(spawn(world, entityType(id), at, (Map<String, Object>) data));
                }
            }
        }
        return entity;
    }

    /** SNBT: compounds become maps, lists (typed arrays too) lists, quoted and bare values strings. */
    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        Map<String, Object> compound() {
            expect('{');
            Map<String, Object> map = new LinkedHashMap<>();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
                expect(':');
                map.put(key, value());
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> list() {
            expect('[');
            List<Object> list = new ArrayList<>();
            if (pos + 1 < text.length() && text.charAt(pos + 1) == ';') {
                pos += 2;
            }
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                return compound();
            }
            if (c == '[') {
                return list();
            }
            if (c == '"' || c == '\'') {
                return quoted();
            }
            return bare();
        }

        private String quoted() {
            char quote = text.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    out.append(text.charAt(pos++));
                } else if (c == quote) {
                    return out.toString();
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("Unclosed quoted string in NBT");
        }

        private String bare() {
            peek();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (pos == start) {
                throw new IllegalArgumentException("Expected value in NBT at position " + pos);
            }
            return text.substring(start, pos);
        }

        private char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Expected '" + c + "' in NBT at position " + pos);
            }
            pos++;
        }
    }
}
