/*
 * Implements the executor for the freecart command. onCommand matches the first argument, ignoring
 * case, against a fixed series of subcommands. Each branch checks sender type and permissions,
 * then either acts inline or hands off to a private handler method. Most cart actions find their
 * cart by ray-tracing entities from the player's eyes, up to the cart handler's search radius and
 * filtered to freecarts. Name-based actions instead resolve a stored cart id and may load that
 * cart's chunk. All cart state lives in handlers fetched from the plugin on each call, so the
 * executor keeps no state between commands.
 */
package com.cysaro.freecarts.commands;

import com.cysaro.freecarts.AutoGarageHandler;
import com.cysaro.freecarts.CartCustomizerHandler;
import com.cysaro.freecarts.CartGUIHandler;
import com.cysaro.freecarts.CartHandler;
import com.cysaro.freecarts.CartHealthHandler;
import com.cysaro.freecarts.CartLoreHandler;
import com.cysaro.freecarts.CartModelHandler;
import com.cysaro.freecarts.CartUpgradeHandler;
import com.cysaro.freecarts.DataMigrationHandler;
import com.cysaro.freecarts.DatabaseManager;
import com.cysaro.freecarts.FreeCarts;
import com.cysaro.freecarts.FuelCanHandler;
import com.cysaro.freecarts.FuelHandler;
import com.cysaro.freecarts.FuelStationModelHandler;
import com.cysaro.freecarts.GarageHandler;
import com.cysaro.freecarts.OwnershipHandler;
import com.cysaro.freecarts.PaintOwnershipHandler;
import com.cysaro.freecarts.autopilot.AutopilotHandler;
import com.cysaro.freecarts.autopilot.AutopilotMode;
import com.cysaro.freecarts.util.FuelStationVersionGate;
import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

/**
 * Every recognized subcommand branch returns true once it has replied. Only input that matches no
 * branch returns false, which makes Bukkit show the usage text configured for the command.
 */
public class CommandHandler implements CommandExecutor {

    /**
     * The only field. Handlers, messages, config and scheduling all come through it, so nothing
     * about a sender or a cart is remembered here between calls.
     */
    private final FreeCarts plugin;
    
    // Helper methods to get handlers from plugin
    private CartHandler cartHandler() { return plugin.getCartHandler(); }
    /**
     * Each accessor asks the plugin again on every call instead of caching, so a handler the
     * plugin swaps out is picked up at once. Callers below null-check several of these before use.
     */
    private FuelHandler fuelHandler() { return plugin.getFuelHandler(); }
    private FuelCanHandler fuelCanHandler() { return plugin.getFuelCanHandler(); }
    private OwnershipHandler ownershipHandler() { return plugin.getOwnershipHandler(); }
    private CartCustomizerHandler customizerHandler() { return plugin.getCartCustomizerHandler(); }
    private CartLoreHandler loreHandler() { return plugin.getCartLoreHandler(); }
    private CartGUIHandler guiHandler() { return plugin.getCartGUIHandler(); }
    private CartHealthHandler healthHandler() { return plugin.getHealthHandler(); }
    private CartUpgradeHandler upgradeHandler() { return plugin.getUpgradeHandler(); }
    private GarageHandler garageHandler() { return plugin.getGarageHandler(); }
    private DatabaseManager databaseManager() { return plugin.getDatabaseManager(); }
    private DataMigrationHandler migrationHandler() { return plugin.getMigrationHandler(); }
    private FuelStationModelHandler modelHandler() { return plugin.getFuelStationModelHandler(); }
    private CartModelHandler cartModelHandler() { return plugin.getCartModelHandler(); }
    private PaintOwnershipHandler paintOwnershipHandler() { return plugin.getPaintOwnershipHandler(); }
    private AutopilotHandler autopilotHandler() { return plugin.getAutopilotHandler(); }

    /**
     * Stores the plugin and does nothing else. The constructor calls no handler, so handlers need
     * not exist yet when this executor is built.
     */
    public CommandHandler(FreeCarts plugin) {
        this.plugin = plugin;
    }

    // Helper methods for messages and colors
    private String msg(String key) {
        return plugin.getMessage(key);
    }
    
    /**
     * Placeholder names and values are passed as name/value pairs. The one-, two- and three-pair
     * overloads each forward to the plugin's getMessage with the same arguments, in the same
     * order.
     */
    private String msg(String key, String p, String v) {
        return plugin.getMessage(key, p, v);
    }
    
    private String msg(String key, String p1, String v1, String p2, String v2) {
        return plugin.getMessage(key, p1, v1, p2, v2);
    }
    
    private String msg(String key, String p1, String v1, String p2, String v2, String p3, String v3) {
        return plugin.getMessage(key, p1, v1, p2, v2, p3, v3);
    }

    private String color(String s) {
        // Used for literal text written inline in this class, which carries '&' colour codes. Text
        // from msg is sent as the plugin returns it, without passing through here.
        return plugin.translateColors(s);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Guards against this executor being bound to some other command name. Returning false
        // there lets Bukkit print that command's usage text.
        if (!command.getName().equalsIgnoreCase("freecart")) {
            return false;
        }

        // Reload command
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Requires freecarts.admin. The main config and the language file reload before the
            // handlers, so any handler that reads them during its own reload sees the new values.
            // The later calls wrapped in null checks are skipped when the plugin has no such
            // handler.
            if (sender.hasPermission("freecarts.admin")) {
                plugin.reloadConfig();
                plugin.getLanguageManager().reload(); // Reload language file
                cartHandler().reloadConfig();
                ownershipHandler().reloadConfig();
                fuelHandler().reloadConfig();
                fuelHandler().reloadHitboxConfig();
                fuelCanHandler().reloadConfig();
                healthHandler().reloadConfig();
                autopilotHandler().reloadConfig();
                
                // Reload upgrade config if available
                if (upgradeHandler() != null) {
                    upgradeHandler().reloadConfig();
                }
                
                // Reload garage config if available
                if (garageHandler() != null) {
                    garageHandler().reloadConfig();
                }
                
                // Reload database config if available
                if (databaseManager() != null) {
                    databaseManager().reloadConfig();
                }
                
                // Reload cart models
                if (cartModelHandler() != null) {
                    cartModelHandler().reloadModels();
                }
                
                // For the Bedrock fuel-station handler, refreshAll is called after reloadConfig,
                // so the refresh works from the settings just loaded.
                if (plugin.getFuelStationBedrockHandler() != null) {
                    plugin.getFuelStationBedrockHandler().reloadConfig();
                    plugin.getFuelStationBedrockHandler().refreshAll();
                }
                
                // Reload ActionBar settings
                if (plugin.getActionBarHandler() != null) {
                    plugin.getActionBarHandler().reload();
                }

                // The auto-garage handler is re-read through loadConfig, not a reloadConfig method
                // like the others.
                if (plugin.getAutoGarageHandler() != null) {
                    plugin.getAutoGarageHandler().loadConfig();
                }
                
                sender.sendMessage(msg("config-reloaded"));
            } else {
                sender.sendMessage(msg("no-permission-reload"));
            }
            return true;
        }

        // Give command
        if (args.length > 0 && args[0].equalsIgnoreCase("give")) {
            // A single permission, freecarts.give, covers all three give forms: fuel cans, repair
            // kits and carts. The branch is checked before any argument parsing.
            if (!sender.hasPermission("freecarts.give")) {
                sender.sendMessage(msg("no-permission-give"));
                return true;
            }
            
            // Check for fuelcan subcommand
            if (args.length >= 2 && args[1].equalsIgnoreCase("fuelcan")) {
                Player targetPlayer = null;
                int amount = 1;
                
                if (args.length == 2) {
                    // Give to self
                    if (!(sender instanceof Player)) {
                        sender.sendMessage("Usage: /freecart give fuelcan <player> [amount]");
                        return true;
                    }
                    targetPlayer = (Player) sender;
                } else {
                    // Give to specified player
                    targetPlayer = Bukkit.getPlayer(args[2]);
                    if (targetPlayer == null) {
                        sender.sendMessage(msg("player-not-found", "player", args[2]));
                        return true;
                    }
                    
                    // Parse amount if provided
                    if (args.length >= 4) {
                        try {
                            amount = Integer.parseInt(args[3]);
                            if (amount <= 0 || amount > 64) {
                                sender.sendMessage(msg("fuelcan-invalid-amount", "max", "64"));
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            sender.sendMessage(msg("invalid-amount"));
                            return true;
                        }
                    }
                }
                
                // Give fuel can(s)
                ItemStack fuelCan = fuelCanHandler().createFuelCanItem();
                fuelCan.setAmount(amount);
                targetPlayer.getInventory().addItem(fuelCan);
                
                // Send messages
                if (targetPlayer.equals(sender)) {
                    targetPlayer.sendMessage(msg("fuelcan-given", "amount", String.valueOf(amount)));
                } else {
                    sender.sendMessage(msg("fuelcan-given-to", "amount", String.valueOf(amount), "player", targetPlayer.getName()));
                    targetPlayer.sendMessage(msg("fuelcan-received-from", "amount", String.valueOf(amount), "sender", sender.getName()));
                }
                return true;
            }
            
            // Check for repairkit subcommand
            if (args.length >= 2 && args[1].equalsIgnoreCase("repairkit")) {
                Player targetPlayer = null;
                int amount = 1;
                
                if (args.length == 2) {
                    // Give to self
                    if (!(sender instanceof Player)) {
                        sender.sendMessage("Usage: /freecart give repairkit <player> [amount]");
                        return true;
                    }
                    targetPlayer = (Player) sender;
                } else {
                    // Give to specified player
                    targetPlayer = Bukkit.getPlayer(args[2]);
                    if (targetPlayer == null) {
                        sender.sendMessage(msg("player-not-found", "player", args[2]));
                        return true;
                    }
                    
                    // Parse amount if provided
                    if (args.length >= 4) {
                        try {
                            amount = Integer.parseInt(args[3]);
                            if (amount <= 0 || amount > 64) {
                                sender.sendMessage(msg("fuelcan-invalid-amount", "max", "64"));  // Reuse existing message
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            sender.sendMessage(msg("invalid-amount"));
                            return true;
                        }
                    }
                }
                
                // Give repair kit(s)
                ItemStack repairKit = healthHandler().createRepairKit();
                repairKit.setAmount(amount);
                targetPlayer.getInventory().addItem(repairKit);
                
                // Send messages
                if (targetPlayer.equals(sender)) {
                    targetPlayer.sendMessage(msg("repairkit-given", "amount", String.valueOf(amount)));
                } else {
                    sender.sendMessage(msg("repairkit-given-to", "amount", String.valueOf(amount), "player", targetPlayer.getName()));
                    targetPlayer.sendMessage(msg("repairkit-received-from", "amount", String.valueOf(amount), "sender", sender.getName()));
                }
                return true;
            }
            
            // Regular freecart give
            Player targetPlayer = null;
        
        // Check for --block and --model parameters
        Material displayBlock = null;
        // Both options stay null unless a flag sets them. A null display block means the default
        // item from getFreecartItem(), and a null model id means no model tag is written.
        String modelId = null;
        // Three shapes are accepted: give (to self, no options), give cart [<player> [options]]
        // and give <player> [options]. The literal cart is tested before player names, so a player
        // actually named cart can only be targeted as give cart cart.
        if (args.length == 1) {
            // Give to self
            if (!(sender instanceof Player)) {
                sender.sendMessage(msg("usage-give"));
                return true;
            }
            targetPlayer = (Player) sender;
        } else if (args[1].equalsIgnoreCase("cart")) {
            // "cart" keyword provided, check for player or give to self
            if (args.length == 2) {
                // Give to self
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Usage: /freecart give cart <player> [--block <material>] [--model <model_id>]");
                    return true;
                }
                targetPlayer = (Player) sender;
            } else {
                // Give to specified player
                targetPlayer = Bukkit.getPlayer(args[2]);
                if (targetPlayer == null) {
                    sender.sendMessage(msg("player-not-found", "player", args[2]));
                    return true;
                }
                
                // Check for --block and --model parameters
                for (int i = 3; i < args.length - 1; i++) {
                    if (args[i].equalsIgnoreCase("--block")) {
                        try {
                            // Material.valueOf needs the exact enum constant, hence toUpperCase:
                            // oak_log becomes OAK_LOG. A name that is no constant throws
                            // IllegalArgumentException. A real constant that is an item or air,
                            // such as DIAMOND or AIR, fails the isBlock/isAir test instead. Both
                            // cases print the same message and stop the command.
                            displayBlock = Material.valueOf(args[i + 1].toUpperCase());
                            if (!displayBlock.isBlock() || displayBlock.isAir()) {
                                sender.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                                return true;
                            }
                        } catch (IllegalArgumentException e) {
                            sender.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                            return true;
                        }
                        i++; // Skip next arg since we consumed it
                    } else if (args[i].equalsIgnoreCase("--model")) {
                        // The model id is checked against the cart model handler at once, so an
                        // unknown id aborts before any item is built. The id is kept exactly as
                        // typed, with no case change.
                        modelId = args[i + 1];
                        if (cartModelHandler() == null) {
                            sender.sendMessage(color("&cCart model system is not available!"));
                            return true;
                        }
                        var model = cartModelHandler().getModel(modelId);
                        if (model == null) {
                            sender.sendMessage(color("&cModel not found: " + modelId));
                            sender.sendMessage(color("&7Use /freecart model list to see available models"));
                            return true;
                        }
                        i++; // Skip next arg since we consumed it
                    }
                }
            }
        } else {
            // Give to specified player
            targetPlayer = Bukkit.getPlayer(args[1]);
            if (targetPlayer == null) {
                sender.sendMessage(msg("player-not-found", "player", args[1]));
                return true;
            }
            
            // Check for --block and --model parameters
            for (int i = 2; i < args.length - 1; i++) {
                if (args[i].equalsIgnoreCase("--block")) {
                    try {
                        displayBlock = Material.valueOf(args[i + 1].toUpperCase());
                        if (!displayBlock.isBlock() || displayBlock.isAir()) {
                            sender.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        sender.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                        return true;
                    }
                    i++; // Skip next arg since we consumed it
                } else if (args[i].equalsIgnoreCase("--model")) {
                    modelId = args[i + 1];
                    if (cartModelHandler() == null) {
                        sender.sendMessage(color("&cCart model system is not available!"));
                        return true;
                    }
                    var model = cartModelHandler().getModel(modelId);
                    if (model == null) {
                        sender.sendMessage(color("&cModel not found: " + modelId));
                        sender.sendMessage(color("&7Use /freecart model list to see available models"));
                        return true;
                    }
                    i++; // Skip next arg since we consumed it
                }
            }
        }
        
        ItemStack freecartItem;
        String displayInfo;
        
        // A chosen display block gets its own item and a fixed Display suffix naming the material
        // constant. Otherwise the cart handler supplies both the default item and the description
        // text appended to the messages.
        if (displayBlock != null) {
            freecartItem = cartHandler().getFreecartItem(displayBlock);
            displayInfo = "&7(Display: " + displayBlock.name() + ")";
        } else {
            freecartItem = cartHandler().getFreecartItem();
            displayInfo = cartHandler().getDisplayInfo();
        }
        
        // Add model tag if specified
        if (modelId != null && freecartItem.hasItemMeta()) {
            ItemMeta meta = freecartItem.getItemMeta();
            NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model_id");
            meta.getPersistentDataContainer().set(modelKey, PersistentDataType.STRING, modelId);
            
            // Also set custom model data if available
            Integer customModelData = cartModelHandler().getModelCustomData(modelId);
            if (customModelData != null) {
                meta.setCustomModelData(customModelData);
            }
            
            freecartItem.setItemMeta(meta);
            displayInfo += " &7(Model: " + modelId + ")";
        }

            // Delivery and messages follow the same self/other pattern as fuel cans. The coloured
            // display text is appended after the already formatted message, with a leading space.
            targetPlayer.getInventory().addItem(freecartItem);
            if (targetPlayer.equals(sender)) {
                targetPlayer.sendMessage(msg("item-given") + color(" " + displayInfo));
            } else {
                sender.sendMessage(msg("item-given-to-other", "player", targetPlayer.getName()) + color(" " + displayInfo));
                targetPlayer.sendMessage(msg("item-received-from", "sender", sender.getName()) + color(" " + displayInfo));
            }
            return true;
        }

        // Spawn command
        if (args.length > 0 && args[0].equalsIgnoreCase("spawn")) {
            // Player status and permission are tested together. The else-if then splits any
            // failure into a console sender versus a player lacking freecarts.spawn. A success
            // line is sent only when spawnFreecart returns true, and nothing is sent here when it
            // returns false.
            if (sender instanceof Player player && sender.hasPermission("freecarts.spawn")) {
                // Looks through the whole argument list, so spawn --block oak_planks uses
                // OAK_PLANKS. A missing or invalid option yields null. After an invalid one, the
                // error line is followed by a spawn with the default display.
                Material displayBlock = parseBlockArgument(player, args);
                
                if (displayBlock != null) {
                    // Spawn with custom display block
                    if (cartHandler().spawnFreecart(player, displayBlock))
                        player.sendMessage(msg("spawn-command-success") + color(" &7(Display: " + displayBlock.name() + ")"));
                } else {
                    // Spawn normally
                    if (cartHandler().spawnFreecart(player))
                        player.sendMessage(msg("spawn-command-success") + color(" " + cartHandler().getDisplayInfo()));
                }
            } else if (!(sender instanceof Player)) {
                sender.sendMessage(msg("player-only-command"));
            } else {
                sender.sendMessage(msg("no-permission-spawn"));
            }
            return true;
        }

        // Spawn command (no arguments)
        if (args.length == 0) {
            if (sender instanceof Player player && sender.hasPermission("freecarts.spawn")) {
                if (cartHandler().spawnFreecart(player))
                    player.sendMessage(msg("spawn-command-success"));
            } else if (!(sender instanceof Player)) {
                sender.sendMessage(msg("player-only-command"));
            } else {
                sender.sendMessage(msg("no-permission-spawn"));
            }
            return true;
        }

        // Access command for managing authorized players
        if (args.length > 0 && args[0].equalsIgnoreCase("access")) {
            // Only the player check happens here. Which subcommands a caller may use is settled
            // inside handleAccessCommand and the ownership handler.
            if (sender instanceof Player player) {
                return handleAccessCommand(player, args);
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // Admin commands
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            // Both the player check and freecarts.admin apply to every admin subcommand, including
            // those that do not target a cart.
            if (sender instanceof Player player && sender.hasPermission("freecarts.admin")) {
                return handleAdminCommand(player, args);
            } else if (!(sender instanceof Player)) {
                sender.sendMessage(msg("player-only-command"));
                return true;
            } else {
                sender.sendMessage(msg("no-permission-admin"));
                return true;
            }
        }

        // Pick command - pick up a freecart by name or looking at it
        if (args.length > 0 && args[0].equalsIgnoreCase("pick")) {
            if (sender instanceof Player player) {
                return handlePickCommand(player, args);
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // Customize command - customize a freecart
        if (args.length > 0 && args[0].equalsIgnoreCase("customize")) {
            if (sender instanceof Player player) {
                return handleCustomizeCommand(player, args);
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // GUI command - open the freecart GUI by name or looking at it
        if (args.length > 0 && args[0].equalsIgnoreCase("gui")) {
            // With extra arguments, everything after gui is joined with single spaces into one
            // cart name, so gui Red Car looks up Red Car by name. With no argument, the cart under
            // the crosshair is used.
            if (sender instanceof Player player) {
                // Support cart names with spaces
                if (args.length >= 2) {
                    String searchName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                    return handleGUICommandByName(player, searchName);
                } else {
                    return handleGUICommand(player);
                }
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // Delivery command - accept fuel can delivery or repair kit delivery
        if (args.length > 0 && args[0].equalsIgnoreCase("delivery")) {
            // Needs freecarts.delivery, plus an item type and an amount. The type is lower-cased
            // and must be fuelcan or repairkit. The amount is checked only for being an integer,
            // so its range is decided by handleDelivery.
            if (sender instanceof Player player) {
                if (!sender.hasPermission("freecarts.delivery")) {
                    sender.sendMessage(msg("no-permission-delivery"));
                    return true;
                }
                
                if (args.length < 3) {
                    sender.sendMessage(msg("usage-delivery"));
                    return true;
                }
                
                String itemType = args[1].toLowerCase();
                
                if (!itemType.equals("fuelcan") && !itemType.equals("repairkit")) {
                    sender.sendMessage(msg("invalid-item-type"));
                    return true;
                }
                
                try {
                    int amount = Integer.parseInt(args[2]);
                    fuelCanHandler().handleDelivery(player, amount, itemType);
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("invalid-amount"));
                }
                return true;
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }
        
        // FuelStation command - give fuel station items and manage station models
        if (args.length > 0 && args[0].equalsIgnoreCase("fuelstation")) {
            // Checks run in this order. First the admin permission. Then a per-player version
            // gate, which ends the command here without a message of its own when it refuses.
            // Last, a server-wide support check, which also applies to console senders and reports
            // both the minimum and the current version.
            if (!sender.hasPermission("freecarts.admin")) {
                sender.sendMessage(msg("no-permission"));
                return true;
            }
            
            // Check version gating for players
            if (sender instanceof Player player) {
                if (!FuelStationVersionGate.checkCommandAllowed(player)) {
                    return true;
                }
            }
            
            if (!FuelStationVersionGate.isFuelStationSupported()) {
                sender.sendMessage(color("&cFuel stations require Minecraft " + FuelStationVersionGate.getMinimumVersion() + "+"));
                sender.sendMessage(color("&7Current version: &e" + VersionUtil.getVersion()));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(msg("usage-fuelstation"));
                return true;
            }
            
            String subCommand = args[1].toLowerCase();
            
            // Handle give subcommand
            if (subCommand.equals("give")) {
                if (sender instanceof Player player) {
                    // Defaults are 1 by 1 wide and 2 tall. An explicit third argument must be
                    // three comma-separated integers, each trimmed and each within 1 to 10. For
                    // example, 3,2,4 gives a 3 by 2 base 4 high; 3,2 fails the count check, and
                    // 0,1,1 fails the range check.
                    int widthX = 1, widthZ = 1, height = 2;
                    
                    // Check if custom dimensions are provided
                    if (args.length >= 3) {
                        String[] dimensions = args[2].split(",");
                        if (dimensions.length != 3) {
                            player.sendMessage(msg("fuelstation-format-invalid"));
                            player.sendMessage(msg("fuelstation-format-example"));
                            return true;
                        }
                        
                        try {
                            widthX = Integer.parseInt(dimensions[0].trim());
                            widthZ = Integer.parseInt(dimensions[1].trim());
                            height = Integer.parseInt(dimensions[2].trim());
                            
                            if (widthX < 1 || widthX > 10 || widthZ < 1 || widthZ > 10 || height < 1 || height > 10) {
                                player.sendMessage(msg("fuelstation-dimensions-invalid"));
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(msg("fuelstation-format-invalid"));
                            player.sendMessage(msg("fuelstation-format-example"));
                            return true;
                        }
                    } else if (modelHandler() != null && modelHandler().hasActiveModel()) {
                        // No dimensions provided, use model's hitbox if available
                        String activeModel = modelHandler().getActiveModelName();
                        int[] modelHitbox = modelHandler().getModelHitbox(activeModel);
                        if (modelHitbox != null) {
                            widthX = modelHitbox[0];
                            widthZ = modelHitbox[1];
                            height = modelHitbox[2];
                        }
                    }
                    
                    // Create and give the fuel station item
                    ItemStack fuelStation = fuelHandler().createFuelStationItem(widthX, widthZ, height);
                    player.getInventory().addItem(fuelStation);
                    
                    player.sendMessage(msg("fuelstation-item-given", 
                            "x", String.valueOf(widthX),
                            "z", String.valueOf(widthZ),
                            "height", String.valueOf(height)));
                    return true;
                } else {
                    sender.sendMessage(msg("player-only-command"));
                    return true;
                }
            }
            
            // Handle model subcommand
            if (subCommand.equals("model")) {
                // Only import, list and info are handled. A missing word or any other word prints
                // the model usage line.
                if (args.length < 3) {
                    sender.sendMessage(msg("usage-fuelstation-model"));
                    return true;
                }
                
                String modelCmd = args[2].toLowerCase();
                
                switch (modelCmd) {
                    case "import":
                        if (args.length < 4) {
                            sender.sendMessage(color("&cUsage: /freecart fuelstation model import <filename>"));
                            sender.sendMessage(color("&7Example: /freecart fuelstation model import gas_pump"));
                            sender.sendMessage(color("&7Place your summon command in: plugins/FreeCarts/models/fuelstation/gas_pump.txt"));
                            return true;
                        }
                        
                        // The file name is passed on exactly as typed. On failure, the last
                        // message echoes that name so the user can see which file was looked for.
                        String fileName = args[3];
                        if (modelHandler().importModel(fileName)) {
                            sender.sendMessage(msg("model-imported", "name", fileName));
                            sender.sendMessage(msg("model-import-success"));
                        } else {
                            sender.sendMessage(msg("model-import-failed"));
                            sender.sendMessage(msg("model-file-not-found"));
                            sender.sendMessage(msg("model-file-path", "name", fileName));
                        }
                        return true;
                        
                    case "list":
                        List<String> stationModels = modelHandler().listAvailableModels();
                        if (stationModels.isEmpty()) {
                            sender.sendMessage(msg("model-none-found"));
                            sender.sendMessage(msg("model-place-instruction"));
                            sender.sendMessage(msg("model-folder-path"));
                        } else {
                            sender.sendMessage(msg("model-list-header"));
                            for (String model : stationModels) {
                                sender.sendMessage(color("&7- &e" + model));
                            }
                        }
                        return true;
                        
                    case "info":
                        // Reports only whether a model is active and its name. The hitbox used by
                        // give is not shown.
                        if (modelHandler().hasActiveModel()) {
                            sender.sendMessage(msg("model-active", "name", modelHandler().getActiveModelName()));
                        } else {
                            sender.sendMessage(msg("model-no-active"));
                            sender.sendMessage(msg("model-setup-instruction"));
                        }
                        return true;
                        
                    default:
                        sender.sendMessage(msg("usage-fuelstation-model"));
                        return true;
                }
            }
            
            sender.sendMessage(msg("usage-fuelstation"));
            return true;
        }

        // Storage command - open cart storage (if storage upgrade installed)
        if (args.length > 0 && args[0].equalsIgnoreCase("storage")) {
            // The cart must be a freecart within the search radius under the crosshair. Players
            // allowed by canRide, and admins, may open it. storageLevel is read from the record
            // returned by getOrCreateUpgrades; below 1, the cart has no storage to open.
            if (sender instanceof Player player) {
                // Find cart being looked at
                RayTraceResult result = player.getWorld().rayTraceEntities(
                    player.getEyeLocation(), player.getEyeLocation().getDirection(), 
                    cartHandler().getSearchRadius(), 
                    entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
                );
                
                if (result != null && result.getHitEntity() instanceof Minecart cart) {
                    UUID cartId = cart.getUniqueId();
                    
                    // Check ownership
                    if (!ownershipHandler().canRide(cartId, player.getUniqueId()) && !player.hasPermission("freecarts.admin")) {
                        player.sendMessage(msg("not-owner"));
                        return true;
                    }
                    
                    // Check if cart has storage upgrade
                    if (upgradeHandler() != null) {
                        CartUpgradeHandler.CartUpgrades upgrades = upgradeHandler().getOrCreateUpgrades(cartId);
                        if (upgrades.storageLevel < 1) {
                            player.sendMessage(msg("cart-no-storage"));
                            return true;
                        }
                        
                        // Open storage GUI
                        upgradeHandler().openCartStoragePublic(player, cartId, upgrades);
                    } else {
                        player.sendMessage(msg("upgrade-disabled"));
                    }
                    return true;
                } else {
                    player.sendMessage(msg("must-look-at-cart-storage"));
                    return true;
                }
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // Subscribe command - show channel links
        if (args.length > 0 && args[0].equalsIgnoreCase("subscribe")) {
            // A second argument is required. Each recognized value prints two fixed lines, while
            // an unrecognized value prints nothing. The command counts as handled either way.
            if(args.length < 2) {
                sender.sendMessage(color("&6Missing argument :)"));
                return true;
            }
            switch (args[1].toLowerCase()) {
                case "channelone" -> {
                    sender.sendMessage(color("&6✨ Subscribe to ChannelOne!"));
                    sender.sendMessage(color("&ehttps://channel-one.example/"));
                }
                case "channeltwo" -> {
                    sender.sendMessage(color("&6✨ Subscribe to ChannelTwo!"));
                    sender.sendMessage(color("&ehttps://channel-two.example/"));
                }
            }
            return true;
        }

        // Garage command - open personal or admin garage access
        if(args.length > 0 && args[0].equalsIgnoreCase("garage")) {
            if(sender instanceof Player player) {
                // The garage must be enabled. With no argument, the caller's own garage opens,
                // with 0 passed as the last argument. With a name, an online player is tried
                // first, then the offline record, which is rejected unless that player has joined
                // before.
                if (garageHandler() != null && garageHandler().isGarageEnabled()) {
                    if (args.length == 1) {
                        // Own garage
                        garageHandler().openGarage(player, player.getUniqueId(), 0);
                    } else {
                        // Other player's garage by name
                        String targetName = args[1];
                        
                        // Try to find the player (online or offline)
                        Player target = Bukkit.getPlayer(targetName);
                        if (target == null) {
                            // Try to get offline player
                            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                            if (!offlineTarget.hasPlayedBefore()) {
                                player.sendMessage(msg("player-not-found", "player", targetName));
                                return true;
                            }
                            // Open garage for offline player
                            garageHandler().openGarage(player, offlineTarget.getUniqueId(), 0);
                        } else {
                            // Open garage for online player
                            garageHandler().openGarage(player, target.getUniqueId(), 0);
                        }
                    }
                } else {
                    player.sendMessage(msg("garage-disabled"));
                }
                return true;
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }

        // Import/Export commands for database migration
        if (args.length > 0 && (args[0].equalsIgnoreCase("import") || args[0].equalsIgnoreCase("export"))) {
            if (!sender.hasPermission("freecarts.admin")) {
                sender.sendMessage(msg("no-permission-admin"));
                return true;
            }
            
            if (garageHandler() != null && garageHandler().isGarageEnabled()) {
                if (!databaseManager().isEnabled()) {
                    sender.sendMessage(msg("db-disabled"));
                    return true;
                }
                
                sender.sendMessage(msg("db-migrate"));
                
                // Run import/export asynchronously
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    DataMigrationHandler.MigrationResult result;
                    
                    if (args[0].equalsIgnoreCase("import")) {
                        result = migrationHandler().importFromYAML();
                    } else {
                        result = migrationHandler().exportToYAML();
                    }
                    
                    // Send result back on main thread
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // A successful run can still carry per-item errors, which are listed one
                        // per line after the success line. A failed run shows only its message.
                        if (result.success) {
                            sender.sendMessage(color("&a✓ " + result.message));
                            if (result.hasErrors()) {
                                sender.sendMessage(msg("error-encountered"));
                                for (String error : result.errors) {
                                    sender.sendMessage(color("&7- " + error));
                                }
                            }
                        } else {
                            sender.sendMessage(color("&c✗ Migration failed: " + result.message));
                        }
                    });
                });
                return true;
            } else {
                sender.sendMessage(msg("garage-disabled"));
                return true;
            }
        }
        
        // Model command - manage custom models and apply to carts
        if (args.length > 0 && args[0].equalsIgnoreCase("model")) {
            // freecarts.model is needed for every subcommand. set and remove also need
            // freecarts.model.set or freecarts.model.remove respectively, or admin. Neither checks
            // ownership of the targeted cart. An unrecognized subcommand ends with no reply.
            if (sender instanceof Player player) {
                if (!player.hasPermission("freecarts.model")) {
                    player.sendMessage(msg("no-permission"));
                    return true;
                }
                
                if (args.length < 2) {
                    player.sendMessage(color("&cUsage: /freecart model <list|set|remove>"));
                    return true;
                }
                
                String subCmd = args[1].toLowerCase();
                
                if (subCmd.equals("list")) {
                    player.sendMessage(msg("cart-model-available"));
                    // Each model is listed by its display name followed by the id that set and
                    // give expect.
                    Map<String, CartModelHandler.CartModel> models = cartModelHandler().getAvailableModels();
                    
                    if (models.isEmpty()) {
                        player.sendMessage(msg("cart-model-not-available"));
                    } else {
                        for (CartModelHandler.CartModel model : models.values()) {
                            player.sendMessage(color("&7- &e" + model.name + " &7(ID: " + model.id + ")"));
                        }
                    }
                    return true;
                }
                
                if (subCmd.equals("set")) {
                    if (args.length < 3) {
                        player.sendMessage(color("&cUsage: /freecart model set <model_id>"));
                        return true;
                    }
                    
                    String modelId = args[2];
                    
                    // Find cart being looked at
                    RayTraceResult result = player.getWorld().rayTraceEntities(
                        player.getEyeLocation(), player.getEyeLocation().getDirection(), 
                        cartHandler().getSearchRadius(), 
                        entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
                    );
                    
                    if (result != null && result.getHitEntity() instanceof Minecart cart) {
                        // Check if player can modify this cart
                        if (player.hasPermission("freecarts.model.set") || player.hasPermission("freecarts.admin")) {
                            // The model id goes to spawnModel unchecked. An unknown or failing id
                            // shows up only as a false result and the apply-failed message.
                            if (cartModelHandler().spawnModel(cart, modelId)) {
                                player.sendMessage(msg("cart-model-apply-success"));
                            } else {
                                player.sendMessage(msg("cart-model-apply-failed"));
                            }
                        } else {
                            player.sendMessage(msg("no-permission"));
                        }
                    } else {
                        player.sendMessage(msg("must-look-at-cart-command"));
                    }
                    return true;
                }
                
                if (subCmd.equals("remove")) {
                    // Find cart being looked at
                    RayTraceResult result = player.getWorld().rayTraceEntities(
                        player.getEyeLocation(), player.getEyeLocation().getDirection(), 
                        cartHandler().getSearchRadius(), 
                        entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
                    );
                    
                    if (result != null && result.getHitEntity() instanceof Minecart cart) {
                        // Check if player can modify this cart
                        if (player.hasPermission("freecarts.model.remove") || player.hasPermission("freecarts.admin")) {
                            // Both the handler's model record and the cart_model_id tag on the
                            // entity itself are cleared. The entity then no longer holds the tag
                            // that give writes onto cart items.
                            cartModelHandler().removeModel(cart.getUniqueId());
                            // Also remove the model tag
                            NamespacedKey cartModelKey = new NamespacedKey(plugin, "cart_model_id");
                            cart.getPersistentDataContainer().remove(cartModelKey);
                            player.sendMessage(msg("cart-model-remove"));
                        } else {
                            player.sendMessage(msg("no-permission"));
                        }
                    } else {
                        player.sendMessage(msg("must-look-at-cart-command"));
                    }
                    return true;
                }
                
                return true;
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }
        
        // Variant command - open paint variant store for current cart
        if (args.length > 0 && args[0].equalsIgnoreCase("variant")) {
            if (sender instanceof Player player) {
                // Find cart being looked at
                RayTraceResult result = player.getWorld().rayTraceEntities(
                    player.getEyeLocation(), player.getEyeLocation().getDirection(), 
                    cartHandler().getSearchRadius(), 
                    entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
                );
                
                // Uses isOwner, not canRide, so players who were only granted access cannot open
                // the paint menu unless they are admins.
                if (result != null && result.getHitEntity() instanceof Minecart cart) {
                    UUID cartId = cart.getUniqueId();
                    
                    // Check ownership
                    if (!ownershipHandler().isOwner(cartId, player.getUniqueId()) && !player.hasPermission("freecarts.admin")) {
                        player.sendMessage(msg("not-owner"));
                        return true;
                    }
                    
                    // Get cart's current model
                    String modelId = cartModelHandler().getModelId(cart);
                    if (modelId == null) {
                        player.sendMessage(msg("cart-no-custom-model"));
                        return true;
                    }
                    
                    // Extract base model name (remove color suffix if present)
                    String baseModelName = modelId;
                    String currentColorVariant = null;
                    
                    // Check if model has color suffix (e.g., "mercedes_2026_blue")
                    String[] commonColors = {"blue", "black", "green", "red", "yellow", "purple"};
                    for (String color : commonColors) {
                        if (modelId.endsWith("_" + color)) {
                            currentColorVariant = color;
                            baseModelName = modelId.substring(0, modelId.length() - color.length() - 1);
                            break;
                        }
                    }
                    
                    // Open paint purchase menu
                    if (paintOwnershipHandler() != null) {
                        paintOwnershipHandler().openPaintPurchaseMenu(player, baseModelName, currentColorVariant);
                    } else {
                        player.sendMessage(color("&cPaint variants purchase system not available!"));
                    }
                } else {
                    player.sendMessage(msg("must-look-at-cart-command"));
                }
                return true;
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }
        
        // Autopilot command — enable/disable autonomous cart movement modes
        if (args.length > 0 && args[0].equalsIgnoreCase("autopilot")) {
            // Needs freecarts.use and an autopilot handler. The per-mode permission checks happen
            // later, inside handleAutopilotCommand.
            if (sender instanceof Player player) {
                if (!player.hasPermission("freecarts.use")) {
                    player.sendMessage(msg("no-permission"));
                    return true;
                }
                if (autopilotHandler() == null) {
                    player.sendMessage(color("&cAutopilot system is not available."));
                    return true;
                }
                return handleAutopilotCommand(player, args);
            } else {
                sender.sendMessage(msg("player-only-command"));
                return true;
            }
        }
        
        // Auto-garage internal callback command
        if (args.length == 2 && args[0].equals("_autogarage_keep")) {
            if (sender instanceof Player player) {
                AutoGarageHandler autoGarage = plugin.getAutoGarageHandler();
                if (autoGarage != null && autoGarage.isEnabled()) {
                    try {
                        UUID cartId = UUID.fromString(args[1]);
                        autoGarage.handleKeepClick(player, cartId);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            return true;
        }
        
        // Any first argument not matched above ends up here, including _autogarage_keep with the
        // wrong number of arguments.
        return false;
    }

    /**
     * Handle access management commands
     */
    private boolean handleAccessCommand(Player player, String[] args) {
        // The subcommand is read before the cart trace, but an unknown subcommand still needs a
        // cart in view before its usage line appears.
        if (args.length < 2) {
            player.sendMessage(msg("usage-access"));
            return true;
        }

        String subCommand = args[1].toLowerCase();

        // Find the cart the player is looking at
        RayTraceResult result = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
            entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
        );

        // World.rayTraceEntities tests entities only, so blocks do not stop it. The filter also
        // means the player's own body and any non-freecart entity in the way are passed through
        // rather than hit.
        if (result == null || !(result.getHitEntity() instanceof Minecart cart)) {
            player.sendMessage(msg("must-look-at-cart-command"));
            return true;
        }

        UUID cartId = cart.getUniqueId();
        UUID playerUuid = player.getUniqueId();

        // The caller's UUID is passed as the acting player to add, remove and transfer. The
        // ownership handler decides whether that caller may change the cart, and a false result
        // gets a single failure message.
        switch (subCommand) {
            case "add" -> {
                if (args.length < 3) {
                    player.sendMessage(color("&cUsage: /freecart access add <player>"));
                    return true;
                }
                // Targets must be online, because Bukkit.getPlayer only finds connected players.
                // The target is told when their access changes.
                Player targetPlayer = Bukkit.getPlayer(args[2]);
                if (targetPlayer == null) {
                    player.sendMessage(msg("player-not-found", "player", args[2]));
                    return true;
                }
                if (ownershipHandler().addAuthorizedPlayer(cartId, playerUuid, targetPlayer.getUniqueId())) {
                    player.sendMessage(color("&aGranted access to &e" + targetPlayer.getName()));
                    targetPlayer.sendMessage(msg("access-granted"));
                } else {
                    player.sendMessage(msg("ownership-access-failed"));
                }
            }
            case "remove" -> {
                if (args.length < 3) {
                    player.sendMessage(color("&cUsage: /freecart access remove <player>"));
                    return true;
                }
                Player targetPlayer = Bukkit.getPlayer(args[2]);
                if (targetPlayer == null) {
                    player.sendMessage(msg("player-not-found", "player", args[2]));
                    return true;
                }
                if (ownershipHandler().removeAuthorizedPlayer(cartId, playerUuid, targetPlayer.getUniqueId())) {
                    player.sendMessage(color("&aRemoved access from &e" + targetPlayer.getName()));
                    targetPlayer.sendMessage(msg("access-revoked"));
                } else {
                    player.sendMessage(msg("ownership-access-failed"));
                }
            }
            case "list" -> {
                // Listing is for the owner only; admins see the same list through admin info.
                if (!ownershipHandler().isOwner(cartId, playerUuid)) {
                    player.sendMessage(msg("player-not-owner"));
                    return true;
                }
                Set<UUID> authorized = ownershipHandler().getAuthorizedPlayers(cartId);
                if (authorized.isEmpty()) {
                    player.sendMessage(color("&eNo players have access to this freecart."));
                } else {
                    player.sendMessage(color("&aAuthorized players:"));
                    for (UUID uuid : authorized) {
                        player.sendMessage(color("&7- &e" + ownershipHandler().getPlayerName(uuid)));
                    }
                }
            }
            case "transfer" -> {
                if (args.length < 3) {
                    player.sendMessage(color("&cUsage: /freecart access transfer <player>"));
                    return true;
                }
                Player newOwner = Bukkit.getPlayer(args[2]);
                if (newOwner == null) {
                    player.sendMessage(msg("player-not-found", "player", args[2]));
                    return true;
                }
                // A false result is reported as the caller not owning the cart, which is the only
                // reason named to the player.
                if (ownershipHandler().transferOwnership(cartId, playerUuid, newOwner.getUniqueId())) {
                    player.sendMessage(msg("ownership-transferred", "player", newOwner.getName()));
                    newOwner.sendMessage(color("&aYou now own a freecart!"));
                } else {
                    player.sendMessage(color("&cYou don't own this freecart!"));
                }
            }
            default -> player.sendMessage(msg("usage-access"));
        }

        return true;
    }

    /**
     * Handle admin commands
     */
    private boolean handleAdminCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(msg("usage-admin"));
            return true;
        }

        String subCommand = args[1].toLowerCase();

        // Cleanup doesn't require looking at a cart
        if (subCommand.equals("cleanup")) {
            int removedOwnership = ownershipHandler().cleanupOrphanedOwnerships();
            int removedFuel = fuelHandler().cleanupOrphanedFuelData();
            int removedHealth = healthHandler().cleanupOrphanedHealthData();
            int removedUpgrades = upgradeHandler().cleanupOrphanedUpgrades();
            int removedCartHandler = cartHandler().cleanupOrphanedData();

            int total = removedOwnership + removedFuel + removedHealth + removedUpgrades + removedCartHandler;

            player.sendMessage(color("&a&lCleanup Complete!"));
            player.sendMessage(color("&7- Ownership records: &e" + removedOwnership));
            player.sendMessage(color("&7- Fuel records: &e" + removedFuel));
            player.sendMessage(color("&7- Health records: &e" + removedHealth));
            player.sendMessage(color("&7- Upgrade records: &e" + removedUpgrades));
            player.sendMessage(color("&7- Movement cache: &e" + removedCartHandler));
            player.sendMessage(color("&7Total cleaned: &a" + total));
            return true;
        }

        // Refuel the cart the player is looking at
        if (subCommand.equals("refuel")) {
            RayTraceResult result = player.getWorld().rayTraceEntities(
                player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
                entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
            );

            // adminRefuel gets both the admin and the cart, and sends its own reply. This branch
            // only reports the miss.
            if (result != null && result.getHitEntity() instanceof Minecart cart) {
                fuelHandler().adminRefuel(player, cart);
                return true;
            }

            player.sendMessage(color("&cYou must be looking at a freecart to refuel it!"));
            return true;
        }

        // Locate command - support names with spaces
        if (subCommand.equals("locate")) {
            // Words after locate are joined with single spaces, so admin locate Red Car searches
            // for Red Car.
            if (args.length < 3) {
                player.sendMessage(msg("usage-admin-locate"));
                return true;
            }
            
            // Join all remaining args as the search term (support multi-word names)
            String searchTerm = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            return handleLocateCommand(player, searchTerm);
        }

        // Database stats command
        if (subCommand.equals("dbstats")) {
            // testConnection runs while the message is being built, so each dbstats call makes a
            // live connection test on the main thread.
            if (databaseManager() != null && databaseManager().isEnabled()) {
                player.sendMessage(color("&a&lDatabase Statistics:"));
                player.sendMessage(color("&7Connection Pool: &e" + databaseManager().getPoolStats()));
                player.sendMessage(color("&7Connection Test: &e" + (databaseManager().testConnection() ? "✓ Success" : "✗ Failed")));
                return true;
            } else {
                player.sendMessage(msg("db-disabled"));
                return true;
            }
        }

        // Other admin commands require looking at a cart
        RayTraceResult result = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
            entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
        );

        // The remaining subcommands act on the targeted cart. An unknown subcommand still needs a
        // cart in view before the usage line, because the trace runs before the switch.
        if (result == null || !(result.getHitEntity() instanceof Minecart cart)) {
            player.sendMessage(msg("must-look-at-cart-command"));
            return true;
        }

        UUID cartId = cart.getUniqueId();

        switch (subCommand) {
            // Without a player argument, the admin takes the cart; otherwise ownership goes to the
            // named online player, who is also told.
            case "takeover" -> {
                if (args.length < 3) {
                    ownershipHandler().adminTakeOwnership(cartId, player.getUniqueId());
                    player.sendMessage(msg("admin-takeover"));
                } else {
                    Player targetPlayer = Bukkit.getPlayer(args[2]);
                    if (targetPlayer == null) {
                        player.sendMessage(msg("player-not-found", "player", args[2]));
                        return true;
                    }
                    ownershipHandler().adminTakeOwnership(cartId, targetPlayer.getUniqueId());
                    player.sendMessage(msg("admin-ownership-transferred", "player", targetPlayer.getName()));
                    targetPlayer.sendMessage(msg("admin-ownership-given"));
                }
            }
            // The owner description is captured first so the confirmation can still name the
            // previous owner after the record is gone.
            case "remove" -> {
                // Store current owner info before removing
                String currentOwnerInfo = ownershipHandler().getOwnershipInfo(cartId);
                
                if (ownershipHandler().adminRemoveOwnership(cartId)) {
                    player.sendMessage(msg("admin-ownership-removed", "info", currentOwnerInfo));
                } else {
                    player.sendMessage(color("&cFailed to remove ownership (cart may not have an owner)."));
                }
            }
            case "info" -> {
                String ownershipInfo = ownershipHandler().getOwnershipInfo(cartId);
                player.sendMessage(color("&a[Admin] Freecart ownership: &7" + ownershipInfo));
                
                Set<UUID> authorized = ownershipHandler().getAuthorizedPlayers(cartId);
                if (!authorized.isEmpty()) {
                    player.sendMessage(color("&aAuthorized players:"));
                    for (UUID uuid : authorized) {
                        player.sendMessage(color("&7- &e" + ownershipHandler().getPlayerName(uuid)));
                    }
                }
            }
            // Adds 100 to the current health: 40 becomes a requested 140. The new value is read
            // back from the handler rather than using the sum, so the message shows what was
            // actually stored.
            case "repair" -> {
                if (healthHandler() != null) {
                    int oldHealth = healthHandler().getCartHealth(cartId);
                    healthHandler().setCartHealth(cartId, healthHandler().getCartHealth(cartId) + 100);
                    
                    // Get new health for the message
                    int newHealth = healthHandler().getCartHealth(cartId);
                    player.sendMessage(msg("admin-repair", "old", String.valueOf(oldHealth), "new", String.valueOf(newHealth)));
                    
                    // Spawns 30 particles spread 0.5 blocks on each axis around the cart, at speed
                    // 0.1. The anvil sound is played to the admin only.
                    cart.getWorld().spawnParticle(VersionUtil.HAPPY_VILLAGER, cart.getLocation(), 30, 0.5, 0.5, 0.5, 0.1);
                    player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.2f);
                } else {
                    player.sendMessage(msg("health-disabled"));
                }
            }
            default -> player.sendMessage(msg("usage-admin"));
        }

        return true;
    }

    /**
     * Handle locate command - finds cart by name with click-to-teleport support
     */
    private boolean handleLocateCommand(Player player, String searchTerm) {
        // Try to find cart by name across all worlds
        Minecart foundCart = null;
        // Scans only loaded minecarts in every world, skipping those without the freecart boolean
        // tag, and compares stored names ignoring case. The first match, in Bukkit's world order,
        // is used. Unlike the pick and gui name lookups, carts in unloaded chunks are not found.
        UUID targetCartId = null;
        String cartDisplayName = null;
        
        // Search all worlds for freecart entities
        for (World world : Bukkit.getWorlds()) {
            for (Minecart cart : world.getEntitiesByClass(Minecart.class)) {
                
                // Check if this is a freecart
                NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                if (!cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
                    continue;
                }
                
                // Get cart name from ownership handler
                String cartName = ownershipHandler().getCartName(cart.getUniqueId());
                if (cartName != null && cartName.equalsIgnoreCase(searchTerm)) {
                    targetCartId = cart.getUniqueId();
                    cartDisplayName = cartName;
                    foundCart = cart;
                    break;
                }
            }
            if (foundCart != null) break;
        }
        
        if (foundCart == null) {
            player.sendMessage(color("&cNo cart found with identifier: &e" + searchTerm));
            return true;
        }
        
        // Display cart information
        Location loc = foundCart.getLocation();
        // A cart with no recorded owner is shown with the fixed text Unknown.
        UUID ownerId = ownershipHandler().getOwner(targetCartId);
        String ownerName = ownerId != null ? ownershipHandler().getPlayerName(ownerId) : "Unknown";
        
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        
        player.sendMessage(msg("cart-located"));
        player.sendMessage(msg("cart-located-name", "name", cartDisplayName));
        player.sendMessage(msg("cart-located-owner", "owner", ownerName));
        player.sendMessage(msg("cart-located-world", "world", Objects.requireNonNull(loc.getWorld()).getName()));
        player.sendMessage(msg("cart-located-location", "x", String.valueOf(x), "y", String.valueOf(y), "z", String.valueOf(z)));
        
        // Calculate distance if in same world
        if (player.getWorld().equals(loc.getWorld())) {
            // The distance is cast down to a whole number, so 12.9 blocks is shown as 12.
            player.sendMessage(msg("cart-located-distance", "distance", String.valueOf((int) player.getLocation().distance(loc))));
        } else {
            player.sendMessage(msg("locate-distance-not-avail"));
        }
        
        // Add clickable teleport button
        if (player.hasPermission("freecarts.admin") && player.getWorld().equals(loc.getWorld())) {
            TextComponent teleportMessage = new TextComponent(msg("locate-click-to-tp"));
            teleportMessage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/minecraft:tp @s " + x + " " + y + " " + z));
            player.spigot().sendMessage(teleportMessage);
        }
        
        return true;
    }

    /**
     * Handle pick command for picking up freecarts
     * Supports: /freecart pick (when looking at cart) or /freecart pick <name with spaces>
     */
    private boolean handlePickCommand(Player player, String[] args) {
        // A named pick resolves the cart in any world, possibly by loading its chunk, and stops
        // with a not-found message on failure. Without a name, the cart under the crosshair is
        // used. If no cart is hit, control falls through to fuel-station pickup further down.
        Minecart cart = null;
        
        // If name argument provided, search by name
        if (args.length >= 2) {
            // Join all remaining args as the cart name (support names with spaces)
            String cartName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            
            // Search for cart by name across all worlds
            cart = findCartByNameAcrossWorlds(cartName);
            
            if (cart == null) {
                player.sendMessage(msg("cart-not-found-name", "name", cartName));
                return true;
            }
        } else {
            // No name provided, try to find cart player is looking at
            RayTraceResult cartResult = player.getWorld().rayTraceEntities(
                player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
                entity -> entity instanceof Minecart cart2 && cartHandler().isFreecartPublic(cart2)
            );

            // The filter has already limited hits to freecart minecarts, so this check just
            // performs the cast.
            if (cartResult != null && cartResult.getHitEntity() instanceof Minecart) {
                cart = (Minecart) cartResult.getHitEntity();
            }
        }
        
        // If we found a cart, pick it up
        if (cart != null) {
            UUID cartId = cart.getUniqueId();
            UUID playerId = player.getUniqueId();

            // Check if player owns the cart, is authorized, or is admin
            if (!ownershipHandler().canRide(cartId, playerId) && !player.hasPermission("freecarts.admin.pick")) {
                player.sendMessage(msg("not-your-cart-pick"));
                return true;
            }

            // Get customization data before removing the cart
            CartCustomizerHandler.CartCustomizationData custData = customizerHandler().getCustomizationData(cartId);
            Material displayBlockType = cartHandler().getDisplayBlockFromCartPublic(cart);
            String cartName = ownershipHandler().getCartName(cartId);

            // Get fuel level from the fuel handler
            int fuelLevel = fuelHandler() != null ? fuelHandler().getCartFuelLevel(cartId) : 100;
            
            // Get health level from the health handler
            int healthLevel = healthHandler() != null ? healthHandler().getCartHealth(cartId) : 100;

            // Get ownership info
            UUID ownerId = ownershipHandler().getOwner(cartId);
            Set<UUID> authorizedPlayers = ownershipHandler().getAuthorizedPlayers(cartId);

            // Get custom lore if it exists
            String customLore = null;
            List<String> customLoreLines = null;
            if (loreHandler() != null) {
                customLore = loreHandler().getCartLore(cartId);
                customLoreLines = loreHandler().getCartLoreLines(cartId);
            }

            // Get upgrades if it exists
            CartUpgradeHandler.CartUpgrades upgrades = null;
            // The serialized string in the entity's upgrades tag is preferred. The handler's
            // record is used when that tag is absent or deserializes to null.
            if (upgradeHandler() != null) {
                // Read upgrades from cart entity
                NamespacedKey upgradesKey = new NamespacedKey(plugin, "upgrades");
                if (cart.getPersistentDataContainer().has(upgradesKey, PersistentDataType.STRING)) {
                    String upgradeData = cart.getPersistentDataContainer().get(upgradesKey, PersistentDataType.STRING);
                    if (upgradeData != null) {
                        upgrades = CartUpgradeHandler.CartUpgrades.deserialize(upgradeData);
                    }
                }
                // If not on cart, try to get from handler
                if (upgrades == null) {
                    upgrades = upgradeHandler().getOrCreateUpgrades(cartId);
                }
            }
            
            // Get model info before removing
            String modelName = null;
            Integer modelCustomData = null;
            if (cartModelHandler() != null) {
                modelName = cartModelHandler().getModelId(cart);
                if (modelName != null) {
                    modelCustomData = cartModelHandler().getModelCustomData(modelName);
                }
            }

            // Remove from tracking
            cartHandler().removeFreecart(cartId);
            if (fuelHandler() != null) {
                fuelHandler().removeCartFuelData(cartId);
            }
            if (healthHandler() != null) {
                healthHandler().removeCartHealthData(cartId);
            }
            if (upgradeHandler() != null) {
                upgradeHandler().removeUpgradeData(cartId);
            }
            ownershipHandler().removeOwnership(cartId);

            // Remove the cart entity
            cart.remove();
            
            // Remove custom model if present
            if (cartModelHandler() != null) {
                cartModelHandler().removeModel(cartId);
            }

            // Create item with ownership data, name, color, fuel level, and health
            ItemStack freecartItem = cartHandler().createFreecartItem(
                    cartId,                // preserve original cart ID
                    displayBlockType,
                    cartName,
                    custData.colorIndex,
                    fuelLevel,
                    healthLevel,
                    ownerId,
                    authorizedPlayers
            );

            // Rebuild lore
            if (freecartItem.hasItemMeta()) {
                // The lore is rebuilt from scratch from garage availability, stored lore lines,
                // display block, fuel and health. It replaces whatever lore createFreecartItem
                // set.
                boolean garageEnabled = garageHandler() != null && garageHandler().isGarageEnabled();
                List<String> finalLore = cartHandler().buildCartItemLore(
                    garageEnabled,
                    customLoreLines,
                    displayBlockType,
                    fuelLevel,
                    healthLevel
                );
                
                ItemMeta meta = freecartItem.getItemMeta();
                meta.setLore(finalLore);
                freecartItem.setItemMeta(meta);
            }

            // Store custom lore on the item
            if (customLore != null && !customLore.isEmpty() && freecartItem.hasItemMeta()) {
                ItemMeta meta = freecartItem.getItemMeta();
                NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
                meta.getPersistentDataContainer().set(loreKey, PersistentDataType.STRING, customLore);
                freecartItem.setItemMeta(meta);
            }

            // Set upgrades data if available
            if (upgrades != null && freecartItem.hasItemMeta()) {
                ItemMeta meta = freecartItem.getItemMeta();
                NamespacedKey upgradesKey = new NamespacedKey(plugin, "upgrades");
                meta.getPersistentDataContainer().set(upgradesKey, PersistentDataType.STRING, upgrades.serialize());
                freecartItem.setItemMeta(meta);
            }
            
            // Set model data if cart has custom model
            if (modelName != null && freecartItem.hasItemMeta()) {
                ItemMeta meta = freecartItem.getItemMeta();
                NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model_id");
                meta.getPersistentDataContainer().set(modelKey, PersistentDataType.STRING, modelName);
                if (modelCustomData != null) {
                    meta.setCustomModelData(modelCustomData);
                }
                freecartItem.setItemMeta(meta);
            }

            // Try to store in garage first (if enabled), otherwise put in player's inventory
            UUID cartOwnerId = ownerId != null ? ownerId : playerId;
            if (garageHandler() != null && garageHandler().isGarageEnabled()) {
                if (garageHandler().storeCartInGarage(Bukkit.getOfflinePlayer(cartOwnerId), freecartItem)) {
                    player.sendMessage(msg("garage-cart-stored"));
                } else {
                    // Garage storage failed, remove the garage lore line if it exists
                    if (freecartItem.hasItemMeta()) {
                        ItemMeta meta = freecartItem.getItemMeta();
                        assert meta != null;
                        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                        assert lore != null;
                        // If the garage refuses the item, the lore line equal to the
                        // cart-item-lore1 message is removed before the item goes to the player.
                        lore.remove(msg("cart-item-lore1"));
                        meta.setLore(lore);
                        freecartItem.setItemMeta(meta);
                    }
                    
                    // Try to add to inventory
                    if (player.getInventory().firstEmpty() != -1) {
                        player.getInventory().addItem(freecartItem);
                        player.sendMessage(msg("cart-picked-up"));
                    } else {
                        player.sendMessage(msg("no-space-inventory"));
                        player.getWorld().dropItem(player.getLocation(), freecartItem);
                    }
                }
            } else {
                // No garage, just add to inventory
                if (player.getInventory().firstEmpty() != -1) {
                    player.getInventory().addItem(freecartItem);
                    player.sendMessage(msg("cart-picked-up"));
                } else {
                    player.sendMessage(msg("no-space-inventory"));
                    player.getWorld().dropItem(player.getLocation(), freecartItem);
                }
            }
            return true;
        }
        
        // Try to pick up fuel station (if looking at a block)
        RayTraceResult blockResult = player.rayTraceBlocks(cartHandler().getSearchRadius());
        // Reached only when no name was given and no freecart was hit. The block trace uses the
        // same radius as the cart search.
        if (blockResult != null && blockResult.getHitBlock() != null) {
            Block hitBlock = blockResult.getHitBlock();
            if (fuelHandler().isFuelStationPublic(hitBlock)) {
                // Check permission
                if (!player.hasPermission("freecarts.fuel.remove") && !player.hasPermission("freecarts.admin.pick")) {
                    player.sendMessage(color("&cYou don't have permission to pick up fuel stations!"));
                    return true;
                }

                // Sizes are read before pickupFuelStation runs, so the returned item matches the
                // station just removed.
                Location baseStationLoc = fuelHandler().findBaseStationPublic(hitBlock);
                if (baseStationLoc != null) {
                    int[] dimensions = fuelHandler().getFuelStationHitbox(baseStationLoc);
                    if (fuelHandler().pickupFuelStation(baseStationLoc)) {
                        // Return station item with same dimensions
                        ItemStack fuelStationItem = fuelHandler().createFuelStationItem(dimensions[0], dimensions[1], dimensions[2]);
                        // addItem returns the stacks that did not fit, and each of those is
                        // dropped at the player's feet.
                        player.getInventory().addItem(fuelStationItem).values()
                                .forEach(item -> player.getWorld().dropItem(player.getLocation(), item));

                        player.sendMessage(color("&aYou Picked up the Fuel station."));
                        return true;
                    }
                }
            }
        }

        player.sendMessage(color("&cYou must be looking at a freecart or fuel station to pick it up!"));
        return true;
    }

    /**
     * Handle customize command with subcommands:
     * - /freecart customize color - get customization tool for name colors
     * - /freecart customize lore - start cart lore customization
     * - /freecart customize paint - get paint customization tool for the cart model color
     * - /freecart customize name set <name> - set cart name
     * - /freecart customize name show - display cart name
     */
    private boolean handleCustomizeCommand(Player player, String[] args) {
        // Need at least 2 args: /freecart customize <subcommand>
        if (args.length < 2) {
            // Needs a subcommand, then a freecart in view. The trace runs before the switch, so
            // even an unknown subcommand requires a targeted cart.
            player.sendMessage(color("&cUsage: /freecart customize <color|lore|name>"));
            return true;
        }

        // Find the cart the player is looking at
        RayTraceResult result = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
            entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
        );

        if (result == null || !(result.getHitEntity() instanceof Minecart cart)) {
            player.sendMessage(msg("must-look-at-cart-customize"));
            return true;
        }

        UUID cartId = cart.getUniqueId();
        String subCommand = args[1].toLowerCase();

        // No ownership check is made here; each subcommand passes the cart id to its handler.
        // paint also needs the cart model handler.
        switch (subCommand) {
            case "color" -> {
                // Give the customization tool
                customizerHandler().giveCustomizationTool(player, cartId);
            }
            case "lore" -> {
                if (loreHandler() != null) {
                    loreHandler().startLoreCustomization(player, cartId);
                } else {
                    player.sendMessage(msg("customize-lore-not-available"));
                }
            }
            case "paint" -> {
                // Give the paint customization tool
                if (cartModelHandler() != null) {
                    customizerHandler().givePaintCustomizationTool(player, cartId);
                } else {
                    player.sendMessage(color("&cCart model system is not available!"));
                }
            }
            case "name" -> {
                if (args.length < 3) {
                    player.sendMessage(color("&cUsage: /freecart customize name <set|show>"));
                    return true;
                }

                return handleNameCustomization(player, cart, cartId, args);
            }
            default -> {
                player.sendMessage(color("&cUsage: /freecart customize <color|lore|paint|name>"));
                player.sendMessage(color("&e/freecart customize color &7- Customize name color"));
                player.sendMessage(color("&e/freecart customize lore &7- Customize cart lore"));
                player.sendMessage(color("&e/freecart customize paint &7- Change cart model color"));
                player.sendMessage(color("&e/freecart customize name &7- Set cart name"));
            }
        }
        return true;
    }

    /**
     * Handle name customization subcommands
     */
    private boolean handleNameCustomization(Player player, Minecart cart, UUID cartId, String[] args) {
        UUID playerId = player.getUniqueId();
        // The action word is compared lower-cased, so SET and set are treated the same.
        String nameAction = args[2].toLowerCase();

        switch (nameAction) {
            case "set" -> {
                // Extract name from args after "set"
                if (args.length < 4) {
                    player.sendMessage(color("&cUsage: /freecart customize name set <n>"));
                    return true;
                }
                // Everything after set becomes the name: customize name set My Fast Cart stores My
                // Fast Cart. setCartName receives the caller's id and decides whether that caller
                // may rename the cart.
                String name = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                
                if (ownershipHandler().setCartName(cartId, playerId, name)) {
                    player.sendMessage(msg("cart-named", "name", name));
                } else {
                    player.sendMessage(msg("cannot-name-cart"));
                }
            }
            case "show" -> {
                String cartName = ownershipHandler().getCartName(cartId);
                if (cartName != null) {
                    player.sendMessage(msg("cart-name-shown", "name", cartName));
                } else {
                    player.sendMessage(msg("cart-no-name"));
                }
            }
            default -> {
                player.sendMessage(color("&cUsage: /freecart customize name <set|show>"));
            }
        }
        return true;
    }

    /**
     * Handle GUI command - open the cart GUI when looking at a cart
     */
    private boolean handleGUICommand(Player player) {
        // Find the cart the player is looking at
        RayTraceResult result = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), cartHandler().getSearchRadius(), 
            entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart)
        );

        // Opens the GUI for whichever freecart is in view, with no ownership check made here
        // before openGUI.
        if (result == null || !(result.getHitEntity() instanceof Minecart cart)) {
            player.sendMessage(msg("gui-must-look-at-cart"));
            return true;
        }

        // Open the GUI for this cart
        guiHandler().openGUI(player, cart.getUniqueId());
        return true;
    }

    /**
     * Handle GUI command by cart name - open GUI for a specific cart by name
     */
    private boolean handleGUICommandByName(Player player, String cartName) {
        Minecart found = findCartByNameAcrossWorlds(cartName);
        if (found == null) {
            player.sendMessage(msg("cart-not-found-name", "name", cartName));
            return true;
        }

        UUID foundCartId = found.getUniqueId();

        // Check ownership / authorization / admin
        if (!ownershipHandler().canRide(foundCartId, player.getUniqueId()) && !player.hasPermission("freecarts.admin")) {
            player.sendMessage(msg("gui-no-permission-access"));
            return true;
        }

        guiHandler().openGUI(player, foundCartId);
        return true;
    }

    /**
     * Find a freecart by name across all worlds, handling unloaded ones by
     * loading their chunks on demand.
     */
    private Minecart findCartByNameAcrossWorlds(String cartName) {
        // A name is turned into a cart id by the ownership handler. A loaded entity is returned
        // directly; otherwise the stored world and chunk are used. A chunk X of Integer.MIN_VALUE
        // is treated as no stored location, and Bukkit.getWorld gives null for a world that is not
        // loaded.
        UUID cartId = ownershipHandler().getCartIdByName(cartName);
        if (cartId == null) return null;

        // Try loaded entity first (instant if chunk is loaded)
        org.bukkit.entity.Entity fastEntity = Bukkit.getEntity(cartId);
        if (fastEntity instanceof Minecart minecart) return minecart;

        // Fallback: load chunk by stored world/chunk coordinates
        String worldName = ownershipHandler().getCartWorldName(cartId);
        int chunkX = ownershipHandler().getCartChunkX(cartId);
        int chunkZ = ownershipHandler().getCartChunkZ(cartId);

        if (worldName != null && chunkX != Integer.MIN_VALUE) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) return null;
            return loadCartFromChunk(cartId, world, chunkX, chunkZ);
        }

        return null;
    }

    /**
     * A plugin chunk ticket keeps the chunk loaded while it is searched. Removal of the ticket is
     * queued for the next tick before the search starts, so it happens even if the lookup throws.
     * getChunkAt loads the chunk if needed, and its entity list is scanned when the UUID lookup
     * misses. Any exception is reported as not found.
     */
    private Minecart loadCartFromChunk(UUID cartId, World world, int chunkX, int chunkZ) {
        // Add temporary chunk ticket
        world.addPluginChunkTicket(chunkX, chunkZ, plugin);

        // Schedule removal of ticket on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            world.removePluginChunkTicket(chunkX, chunkZ, plugin);
        });

        try {
            // Try to find entity in the loaded chunk
            org.bukkit.entity.Entity entity = Bukkit.getEntity(cartId);
            if (entity instanceof Minecart minecart) {
                return minecart;
            }

            // If not found by UUID, search chunk directly
            Chunk chunk = world.getChunkAt(chunkX, chunkZ);
            for (org.bukkit.entity.Entity e : chunk.getEntities()) {
                if (e instanceof Minecart mc && mc.getUniqueId().equals(cartId)) {
                    return mc;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handle autopilot subcommands: follow, depot, off, status.
     */
    private boolean handleAutopilotCommand(Player player, String[] args) {
        // An unknown subcommand or a missing one both print the same usage block.
        if (args.length < 2) {
            sendAutopilotUsage(player);
            return true;
        }

        String sub = args[1].toLowerCase();
        switch (sub) {
            case "follow" -> {
                // follow checks in this order: permission, a freecart in view, ownership with no
                // admin bypass, fuel, then health. The first failed check sends its message and
                // stops.
                if (!autopilotHandler().hasAutopilotPermission(player)) {
                    player.sendMessage(msg("autopilot-no-permission"));
                    return true;
                }
                RayTraceResult result = player.getWorld().rayTraceEntities(
                        player.getEyeLocation(), player.getEyeLocation().getDirection(),
                        cartHandler().getSearchRadius(),
                        entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart));
                if (result != null && result.getHitEntity() instanceof Minecart cart) {
                    UUID cartId = cart.getUniqueId();
                    UUID playerId = player.getUniqueId();

                    if (!ownershipHandler().isOwner(cartId, playerId)) {
                        player.sendMessage(msg("autopilot-not-owner"));
                        return true;
                    }

                    // Fuel is only checked when a fuel handler exists and freecarts.fuel.enabled
                    // is true, which it is by default when the key is missing.
                    if (plugin.getFuelHandler() != null
                            && plugin.getConfig().getBoolean("freecarts.fuel.enabled", true)
                            && !plugin.getFuelHandler().cartHasFuel(cartId)) {
                        player.sendMessage(msg("autopilot-no-fuel"));
                        return true;
                    }

                    if (plugin.getHealthHandler() != null && plugin.getHealthHandler().getCartHealth(cartId) <= 0) {
                        player.sendMessage(msg("autopilot-cart-broken"));
                        return true;
                    }

                    // Acts as a toggle. A cart already in follow mode is switched off, while a
                    // cart that is off or in another mode is put into follow mode.
                    if (autopilotHandler().isActive(cartId)
                            && autopilotHandler().getMode(cartId) == AutopilotMode.FOLLOW_OWNER) {
                        autopilotHandler().disable(cartId);
                        player.sendMessage(msg("autopilot-disabled"));
                    } else {
                        autopilotHandler().enable(cartId, AutopilotMode.FOLLOW_OWNER);
                        player.sendMessage(msg("autopilot-follow-enabled"));
                    }
                } else {
                    player.sendMessage(msg("autopilot-must-look-at-cart"));
                }
            }
            case "depot" -> {
                // Only the permission is checked. The reply is a fixed message and the cart is not
                // touched.
                if (!autopilotHandler().hasAutopilotPermission(player)) {
                    player.sendMessage(msg("autopilot-no-permission"));
                    return true;
                }
                player.sendMessage(msg("autopilot-depot-not-implemented"));
            }
            case "off" -> {
                RayTraceResult result = player.getWorld().rayTraceEntities(
                        player.getEyeLocation(), player.getEyeLocation().getDirection(),
                        cartHandler().getSearchRadius(),
                        entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart));
                if (result != null && result.getHitEntity() instanceof Minecart cart) {
                    UUID cartId = cart.getUniqueId();
                    if (!ownershipHandler().isOwner(cartId, player.getUniqueId())) {
                        player.sendMessage(msg("autopilot-not-owner"));
                        return true;
                    }
                    // Only the owner may turn autopilot off, and the not-active reply keeps
                    // disable from being called on an idle cart.
                    if (!autopilotHandler().isActive(cartId)) {
                        player.sendMessage(msg("autopilot-not-active"));
                        return true;
                    }
                    autopilotHandler().disable(cartId);
                    player.sendMessage(msg("autopilot-disabled"));
                } else {
                    player.sendMessage(msg("autopilot-must-look-at-cart"));
                }
            }
            case "status" -> {
                RayTraceResult result = player.getWorld().rayTraceEntities(
                        player.getEyeLocation(), player.getEyeLocation().getDirection(),
                        cartHandler().getSearchRadius(),
                        entity -> entity instanceof Minecart cart && cartHandler().isFreecartPublic(cart));
                if (result != null && result.getHitEntity() instanceof Minecart cart) {
                    UUID cartId = cart.getUniqueId();
                    // Any player may check the status of any freecart in view; no ownership check
                    // is made.
                    if (!autopilotHandler().isActive(cartId)) {
                        player.sendMessage(msg("autopilot-status-inactive"));
                    } else {
                        AutopilotMode mode = autopilotHandler().getMode(cartId);
                        // A switch expression over an enum must cover every constant. Adding a
                        // mode to AutopilotMode therefore needs a new label case here before this
                        // compiles.
                        String modeLabel = switch (mode) {
                            case FOLLOW_OWNER -> plugin.getMessage("autopilot-mode-follow");
                            case GO_TO_DEPOT -> plugin.getMessage("autopilot-mode-depot");
                        };
                        player.sendMessage(msg("autopilot-status-active", "mode", modeLabel));
                    }
                } else {
                    player.sendMessage(msg("autopilot-must-look-at-cart"));
                }
            }
            default -> sendAutopilotUsage(player);
        }
        return true;
    }

    private void sendAutopilotUsage(Player player) {
        // The usage text is written inline with colour codes rather than taken from the language
        // file.
        player.sendMessage(color("&eAutopilot commands:"));
        player.sendMessage(color("&e/freecart autopilot follow &7- Toggle follow-owner mode"));
        player.sendMessage(color("&e/freecart autopilot depot  &7- Go to depot (coming soon)"));
        player.sendMessage(color("&e/freecart autopilot off    &7- Disable autopilot"));
        player.sendMessage(color("&e/freecart autopilot status &7- Check current mode"));
    }

    /**
     * Parse and validate a --block argument from command arguments
     * Format: /freecart spawn --block <material>
     * 
     * @param args Command arguments
     * @return Material if valid --block parameter found, null otherwise
     */
    private Material parseBlockArgument(Player player, String[] args) {
        // Scans from index 0 and stops at the first --block, with the bound keeping args[i + 1] in
        // range. spawn --block glass returns GLASS. spawn --block diamond reports an error and
        // returns null, which the caller cannot tell apart from no option at all.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase("--block")) {
                try {
                    Material material = Material.valueOf(args[i + 1].toUpperCase());
                    if (material.isBlock() && !material.isAir()) {
                        return material;
                    } else {
                        player.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                        return null;
                    }
                } catch (IllegalArgumentException e) {
                    player.sendMessage(color("&cInvalid block type: " + args[i + 1]));
                    return null;
                }
            }
        }
        return null;
    }
}
