package com.cysaro.freecarts.commands;

import com.cysaro.freecarts.CartModelHandler;
import com.cysaro.freecarts.FreeCarts;
import com.cysaro.freecarts.FuelStationModelHandler;
import com.cysaro.freecarts.OwnershipHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles tab completion for FreeCarts commands.
 */
public class TabCompleteHandler implements TabCompleter {

    private final FreeCarts plugin;

    public TabCompleteHandler(FreeCarts plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the "freecart" command is completed here; any other command this completer is
        // attached to gets an empty list.
        if (!command.getName().equalsIgnoreCase("freecart")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>();
            
            // Check permissions for each subcommand
            if (sender.hasPermission("freecarts.delivery")) {
                subcommands.add("delivery");
            }
            if (sender.hasPermission("freecarts.spawn")) {
                subcommands.add("spawn");
            }
            if (sender.hasPermission("freecarts.give")) {
                subcommands.add("give");
            }
            if (sender.hasPermission("freecarts.model")) {
                subcommands.add("model");
            }
            // One admin permission unlocks five top-level subcommands at once.
            if (sender.hasPermission("freecarts.admin")) {
                subcommands.add("admin");
                subcommands.add("reload");
                subcommands.add("fuelstation");
                subcommands.add("import");
                subcommands.add("export");
            }
            // Player-only commands
            if (sender instanceof Player) {
                subcommands.add("access");
                subcommands.add("pick");
                subcommands.add("customize");
                subcommands.add("gui");
                subcommands.add("storage");
                subcommands.add("garage");
                subcommands.add("variant");
                subcommands.add("autopilot");
            }
            
            // Matching is a case-insensitive prefix match, so "GA" still offers "garage".
            return filter(subcommands, args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("model")) {
            return filter(Arrays.asList("list", "set", "remove"), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("model") && args[1].equalsIgnoreCase("set")) {
            CartModelHandler cartModelHandler = plugin.getCartModelHandler();
            // If the handler is null, no later branch matches "model set", so the result is the
            // empty list at the end.
            if (cartModelHandler != null) {
                return cartModelHandler.getAvailableModels().keySet().stream()
                        .filter(id -> id.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("customize")) {
            return filter(Arrays.asList("color", "lore", "paint", "name"), args[1]);
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("customize") && args[1].equalsIgnoreCase("name")) {
            return filter(Arrays.asList("set", "show"), args[2]);
        }

        // Fuelstation subcommands
        if (args.length == 2 && args[0].equalsIgnoreCase("fuelstation")) {
            return filter(Arrays.asList("model", "give"), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("fuelstation")) {
            if (args[1].equalsIgnoreCase("model")) {
                return filter(Arrays.asList("import", "list", "info"), args[2]);
            } else if (args[1].equalsIgnoreCase("give")) {
                // Suggest size options
                return filter(Arrays.asList("1,1,1", "1,1,2", "2,2,2", "2,2,3", "3,3,2", "3,3,3"), args[2]);
            }
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("fuelstation") && args[1].equalsIgnoreCase("model") && args[2].equalsIgnoreCase("import")) {
            // Model file names
            FuelStationModelHandler modelHandler = plugin.getFuelStationModelHandler();
            // If the handler is null, this falls through and ends in an empty list.
            if (modelHandler != null) {
                return modelHandler.listAvailableModels().stream()
                        .filter(name -> name.toLowerCase().startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // Give subcommand - give cart with optional modifiers
        if (args.length >= 2 && args[0].equalsIgnoreCase("give")) {
            if (args.length == 2) {
                // First argument - what to give: cart, fuelcan, or repairkit
                return filter(Arrays.asList("cart", "fuelcan", "repairkit"), args[1]);
            }
            if (args[1].equalsIgnoreCase("repairkit")) {
                if (args.length == 3) {
                    // Third argument - player list for repairkit
                    return onlinePlayers(args[2]);
                }
                if (args.length == 4) {
                    // Fourth argument - amount for repairkit
                    return Arrays.asList("1", "5", "10", "16", "32", "64");
                }
            }
            if (args[1].equalsIgnoreCase("cart")) {
                if (args.length == 3) {
                    // Third argument - player list for cart
                    return onlinePlayers(args[2]);
                }
                // Complete modifier options starting from after the player name
                return completeCartGiveFlags(args);
            }
            if (args[1].equalsIgnoreCase("fuelcan")) {
                if (args.length == 3) {
                    // Third argument - player list for fuelcan
                    return onlinePlayers(args[2]);
                }
                if (args.length == 4) {
                    // Fourth argument - amount for fuelcan
                    return Arrays.asList("1", "5", "10", "16", "32", "64");
                }
            }
        }

        // Spawn subcommand - cart frame block, modifiers
        if (args.length >= 2 && args[0].equalsIgnoreCase("spawn")) {
            // Flags for spawn start right after the subcommand at index 1, since spawn takes no
            // player argument.
            return completeBlockFlag(args, 1);
        }

        // Access/driver management commands
        if (args.length == 2 && args[0].equalsIgnoreCase("access")) {
            return filter(Arrays.asList("add", "remove", "list", "transfer"), args[1]);
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("access") && 
            (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("transfer"))) {
            return onlinePlayers(args[2]);
        }

        // Admin subcommands
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(Arrays.asList("takeover", "remove", "info", "cleanup", "refuel", "locate", "repair", "dbstats"), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("takeover")) {
            // Online player suggestions for takeover
            return onlinePlayers(args[2]);
        }
        
        // Passes false for permission awareness, so every named cart is offered to whoever reaches
        // this branch.
        if (args.length >= 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("locate")) {
            // Admin can locate any cart
            return completeCartNames(sender, args, 2, false);
        }

        // Delivery commands
        if (args.length == 2 && args[0].equalsIgnoreCase("delivery")) {
            return filter(Arrays.asList("fuelcan", "repairkit"), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("delivery") && 
            (args[1].equalsIgnoreCase("fuelcan") || args[1].equalsIgnoreCase("repairkit"))) {
            return Arrays.asList("1", "5", "10");
        }

        // GUI subcommand - cart names (with permission awareness)
        if (args.length >= 2 && args[0].equalsIgnoreCase("gui")) {
            // Permission-aware: only show carts the player can access
            return completeCartNames(sender, args, 1, true);
        }

        // Pick subcommand - cart names
        if (args.length >= 2 && args[0].equalsIgnoreCase("pick")) {
            return completePickCartNames(sender, args);
        }
        
        // Garage command
        if (args.length == 2 && args[0].equalsIgnoreCase("garage")) {
            // Show online players
            return onlinePlayers(args[1]);
        }
        
        // Autopilot command
        if (args.length == 2 && args[0].equalsIgnoreCase("autopilot")) {
            return filter(Arrays.asList("follow", "depot", "off", "status"), args[1]);
        }

        return new ArrayList<>();
    }

    /**
     * Filters a list of options based on what the user has typed.
     */
    private List<String> filter(List<String> options, String typed) {
        String lower = typed.toLowerCase();
        return options.stream()
                .filter(opt -> opt.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }

    /**
     * Returns online player names filtered by what's typed.
     */
    private List<String> onlinePlayers(String typed) {
        return Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .filter(name -> name.toLowerCase().startsWith(typed.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Completes flags for the cart give command.
     * Handles --block and --model flags dynamically.
     */
    private List<String> completeCartGiveFlags(String[] args) {
        // Check if we're completing a flag value
        for (int i = 3; i < args.length; i++) {
            // A flag's value is completed only while it is the last word, so "--block STONE --m"
            // goes on to the flag names below.
            if (args[i].equalsIgnoreCase("--block") && i + 2 == args.length) {
                // Completing block value - suggest matching block names
                return completeBlockNames(args[i + 1]);
            }
            // Reached only when the flag word itself is the last argument, so a short fixed list
            // is returned instead of a prefix search.
            if (args[i].equalsIgnoreCase("--block") && i + 1 == args.length) {
                // Last argument is "--block" with nothing after - suggest block names
                return Arrays.asList("DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "IRON_BLOCK");
            }
            if (args[i].equalsIgnoreCase("--model") && i + 2 == args.length) {
                // Completing model value - suggest matching model ids
                return completeModelIds(args[i + 1]);
            }
            if (args[i].equalsIgnoreCase("--model") && i + 1 == args.length) {
                // Last argument is "--model" with nothing after - suggest model ids
                CartModelHandler cmh = plugin.getCartModelHandler();
                if (cmh != null) {
                    // Takes at most the first five ids in the map's key order. With eight models,
                    // five are shown; with three, three; with none, an empty list. The fallback
                    // below is used only when the handler is null.
                    return new ArrayList<>(cmh.getAvailableModels().keySet()).subList(0, Math.min(5, cmh.getAvailableModels().size()));
                }
                return Arrays.asList("default", "racing");
            }
        }

        // Neither block nor model is complete yet - suggest flag names
        // Check if we've already used --block or --model
        boolean hasBlock = false;
        boolean hasModel = false;
        for (int i = 3; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--block")) hasBlock = true;
            if (args[i].equalsIgnoreCase("--model")) hasModel = true;
        }

        List<String> suggestions = new ArrayList<>();
        // An empty last word means the user has just typed a space, so both unused flags are
        // offered.
        String last = args[args.length - 1].toLowerCase();
        
        // Only suggest flags if they start with what's typed and haven't been used yet
        if (!hasBlock && (last.startsWith("--b") || last.isEmpty())) {
            suggestions.add("--block");
        }
        if (!hasModel && (last.startsWith("--m") || last.isEmpty())) {
            suggestions.add("--model");
        }
        
        return suggestions;
    }

    /**
     * Completes flags for the spawn command.
     * Spawn only supports the --block flag.
     * 
     * @param args All command arguments
     * @param argsStartIndex Index where flags start in the args array (1 for spawn)
     */
    private List<String> completeBlockFlag(String[] args, int argsStartIndex) {
        // Find if we're completing a block value
        for (int i = argsStartIndex; i < args.length; i++) {
            // Any "--block" before the end means its value is being typed. The first occurrence
            // wins.
            if (args[i].equalsIgnoreCase("--block") && i + 1 < args.length) {
                // Completing block value - suggest matching block names
                return completeBlockNames(args[i + 1]);
            }
            if (args[i].equalsIgnoreCase("--block") && i + 1 == args.length) {
                // Last argument is "--block" with nothing after - suggest block names
                return Arrays.asList("DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "IRON_BLOCK");
            }
        }

        // No block value is being completed - suggest block flag
        String last = args[args.length - 1].toLowerCase();
        // This also offers "--block" after something like "--x". A used "--block" never reaches
        // here, because the loop above has already returned.
        if (last.startsWith("--") || last.isEmpty()) {
            return Arrays.asList("--block");
        }

        return new ArrayList<>();
    }

    /**
     * Completes block material names.
     * Limits results to avoid overwhelming the completion list.
     */
    private List<String> completeBlockNames(String prefix) {
        // Enum constant names are upper case, so the prefix is upper-cased instead of lower-casing
        // every name. The limit of 20 applies after filtering, in enum declaration order.
        return Arrays.stream(Material.values())
                .filter(Material::isBlock)
                .filter(m -> !m.isAir())
                .map(Enum::name)
                .filter(name -> name.startsWith(prefix.toUpperCase()))
                .limit(20) // Limit to prevent huge lists
                .collect(Collectors.toList());
    }

    /**
     * Completes model ids.
     */
    private List<String> completeModelIds(String prefix) {
        CartModelHandler cmh = plugin.getCartModelHandler();
        if (cmh == null) {
            return new ArrayList<>();
        }
        return cmh.getAvailableModels().keySet().stream()
                .filter(id -> id.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }
    
    /**
     * Completes cart names for GUI command.
     * 
     * @param sender The command sender
     * @param args All command arguments
     * @param startArgIndex Index where cart name starts (1 for gui)
     * @param permissionAware If true, only show carts the player can access
     */
    private List<String> completeCartNames(CommandSender sender, String[] args, int startArgIndex, boolean permissionAware) {
        // The console has no UUID, so it gets null here and is never treated as an admin below.
        UUID playerId = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        OwnershipHandler ownershipHandler = plugin.getOwnershipHandler();
        boolean isAdmin = sender instanceof Player p && p.hasPermission("freecarts.admin");
        
        // Get cart names from ownership handler
        Map<UUID, String> allCarts = ownershipHandler.getAllCartNames();
        
        // Get the current input for filtering
        String currentInput = String.join(" ", java.util.Arrays.copyOfRange(args, startArgIndex, args.length));
        
        // Admins and the console see every cart. Without permission awareness, so does everyone
        // else.
        return allCarts.entrySet().stream()
            .filter(entry -> {
                // Admins with permission see all carts
                if (isAdmin) return true;
                // Permission-aware filtering for regular players
                if (permissionAware && playerId != null) {
                    return ownershipHandler.canRide(entry.getKey(), playerId);
                }
                // Non-permission-aware shows all
                return true;
            })
            .map(Map.Entry::getValue)
            .filter(name -> name != null && name.toLowerCase().startsWith(currentInput.toLowerCase()))
            .map(name -> name.substring(currentInput.lastIndexOf(' ') + 1))
            .collect(Collectors.toList());
    }
    
    /**
     * Completes cart names for pick command.
     * Shows carts the player owns, or all carts for admins.
     */
    private List<String> completePickCartNames(CommandSender sender, String[] args) {
        UUID playerId = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        OwnershipHandler ownershipHandler = plugin.getOwnershipHandler();
        // This uses a separate permission from "freecarts.admin", so general admins without it
        // only see their own carts.
        boolean isAdminPick = sender instanceof Player p && p.hasPermission("freecarts.admin.pick");
        
        // Get cart names from ownership handler
        Map<UUID, String> allCarts = ownershipHandler.getAllCartNames();
        
        // Get the current input for filtering
        String currentInput = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        
        return allCarts.entrySet().stream()
            .filter(entry -> {
                // Admins with permission see all carts
                if (isAdminPick) return true;
                // Regular players only see carts they own
                if (playerId != null) {
                    return ownershipHandler.isOwner(entry.getKey(), playerId);
                }
                // The console has no player id, so it sees every cart.
                return true;
            })
            .map(Map.Entry::getValue)
            .filter(name -> name != null && name.toLowerCase().startsWith(currentInput.toLowerCase()))
            .map(name -> name.substring(currentInput.lastIndexOf(' ') + 1))
            .collect(Collectors.toList());
    }
}
