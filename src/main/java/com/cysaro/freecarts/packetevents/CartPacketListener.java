/*
 * Turns a seated player's movement packets into cart control state for carts the cart handler
 * marks as freecarts. onPacketReceive finds the player's cart, decodes PLAYER_INPUT or
 * STEER_VEHICLE into the same eight flags and passes them to handleInput, which writes them into
 * the per-player movement record held by CartHandler. Unmount and nitro actions, and the Bedrock
 * arm-swing nitro from ANIMATION, are queued with the Bukkit scheduler rather than run in the
 * packet callback. Both nitro paths read and write the same warning-cooldown timestamps in
 * CartHandler, so a failed attempt from either path throttles warnings for the other.
 */
package com.cysaro.freecarts.packetevents;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSteerVehicle;
import com.cysaro.freecarts.CartHandler;
import com.cysaro.freecarts.FreeCarts;
import com.cysaro.freecarts.util.GeyserUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;

/**
 * PacketEvents listener for cart movement input.
 *
 * Handles both Java and Bedrock clients:
 *   PLAYER_INPUT  -> movement (W/A/S/D), unmount and nitro
 *   STEER_VEHICLE -> movement (W/A/S/D), unmount and nitro
 *   ANIMATION     -> nitro for Bedrock players (arm swing)
 *
 * Java players unmount with shift and use nitro with jump;
 * Bedrock players unmount with jump.
 */
public class CartPacketListener extends PacketListenerAbstract {

    /**
     * Holds the per-player movement records and nitro warning timestamps that this listener
     * updates.
     */
    private final CartHandler cartHandler;
    private final FreeCarts plugin;

    public CartPacketListener(CartHandler cartHandler, FreeCarts plugin) {
        super(PacketListenerPriority.NORMAL);
        this.cartHandler = cartHandler;
        this.plugin = plugin;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        Player player = event.getPlayer();
        // Packets from players who are not riding anything, or whose vehicle does not resolve to a
        // freecart, pass through unchanged and are never cancelled.
        if (player == null || !player.isInsideVehicle()) return;

        Minecart cart = resolveMinecart(player.getVehicle());
        if (cart == null || !cartHandler.isFreecart(cart)) return;

        // ── PLAYER_INPUT ─────────────────────────────────────────
        if (event.getPacketType() == PacketType.Play.Client.PLAYER_INPUT) {
            WrapperPlayClientPlayerInput wrapper = new WrapperPlayClientPlayerInput(event);
            handleInput(player, cart,
                wrapper.isForward(), wrapper.isBackward(),
                wrapper.isLeft(), wrapper.isRight(),
                wrapper.isJump(), wrapper.isShift());
            // Cancelling keeps the server from processing the input itself, so dismounting happens
            // only through the plugin's own unmount trigger in handleInput.
            event.setCancelled(true);
            return;
        }

        // ── STEER_VEHICLE ────────────────────────────────────────
        if (event.getPacketType() == PacketType.Play.Client.STEER_VEHICLE) {
            WrapperPlayClientSteerVehicle wrapper = new WrapperPlayClientSteerVehicle(event);
            // The legacy packet sends analog axes and only their sign is kept: a forward value of
            // 0.98 gives forward=true, a positive sideways value maps to left and a negative one
            // to right.
            boolean forward = wrapper.getForward() > 0;
            boolean backward = wrapper.getForward() < 0;
            boolean left = wrapper.getSideways() > 0;
            boolean right = wrapper.getSideways() < 0;
            boolean jump = wrapper.isJump();
            boolean shift = wrapper.isUnmount();
            
            handleInput(player, cart, forward, backward, left, right, jump, shift);
            event.setCancelled(true);
            return;
        }

        // ── ANIMATION (left-click swing) ─────────────────────────
        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            // Bedrock players trigger nitro from here
            boolean isBedrock = GeyserUtil.isBedrockPlayer(player.getUniqueId());
            // Arm swings from Java clients are ignored here and the packet is left uncancelled;
            // Java nitro comes from the jump flag in handleInput.
            if (isBedrock) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (plugin.getUpgradeHandler() != null) {
                        UUID uuid = player.getUniqueId();
                        long now = System.currentTimeMillis();
                        Long last = cartHandler.getNitroWarningCooldown(uuid);
                        // Warnings are throttled to one per 500 ms: with a last warning at 1000
                        // ms, a swing at 1400 ms (400 elapsed) passes canWarn=false, while one at
                        // 1501 ms may warn again.
                        boolean canWarn = (last == null || now - last > 500);

                        // Try to activate nitro; the warning is only allowed when canWarn is true
                        boolean activated = plugin.getUpgradeHandler().activateNitro(player, cart.getUniqueId(), canWarn);
                        
                        // If it failed while a warning was allowed, start the warning cooldown
                        if (!activated && canWarn) {
                            // Only a failed attempt that was allowed to warn restarts the window;
                            // a successful activation leaves the timestamp untouched.
                            cartHandler.putNitroWarningCooldown(uuid, now);
                        }
                    }
                });
            }
            return;
        }
    }

    private void handleInput(Player player, Minecart cart,
            boolean forward, boolean backward, boolean left, boolean right,
            boolean jump, boolean shift) {

        UUID uuid = player.getUniqueId();
        // Reuses the player's existing movement record or creates one, so the flags carry over
        // between packets.
        CartHandler.PlayerMovement movement = cartHandler.getOrCreateMovement(uuid);

        if (forward != movement.forward) movement.forward = forward;
        if (backward != movement.backward) movement.backward = backward;
        if (left != movement.left) movement.left = left;
        if (right != movement.right) movement.right = right;
        
        boolean isBedrock = GeyserUtil.isBedrockPlayer(uuid);
        movement.isJumping = jump;
        movement.isShifting = shift;
        // Stamped with the receive time on every input packet, whether or not any flag changed.
        movement.lastUpdate = System.currentTimeMillis();

        // Bedrock maps unmount to jump and gets no jump nitro; Java unmounts with shift and fires
        // nitro only on jump without shift, so pressing both unmounts.
        boolean unmountTrigger = isBedrock ? jump : shift;
        boolean nitroTrigger = isBedrock ? false : (jump && !shift);

        // The else-if makes unmount win over nitro; both actions are deferred to the main server
        // thread with runTask.
        if (unmountTrigger) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Rechecked inside the task because the player may have left the vehicle between
                // the packet and the tick that runs the task.
                if (player.isInsideVehicle()) {
                    cart.removePassenger(player);
                }
            });
        } else if (nitroTrigger) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (plugin.getUpgradeHandler() != null) {
                    long now = System.currentTimeMillis();
                    Long last = cartHandler.getNitroWarningCooldown(uuid);
                    boolean canWarn = (last == null || now - last > 500);
                    boolean activated = plugin.getUpgradeHandler().activateNitro(player, cart.getUniqueId(), canWarn);
                    if (!activated && canWarn) {
                        cartHandler.putNitroWarningCooldown(uuid, now);
                    }
                }
            });
        }
    }

    /**
     * Resolves the Minecart from a vehicle entity.
     * If the vehicle is a cart, return it.
     * If the vehicle is a visual ArmorStand, return its vehicle (the cart).
     */
    private Minecart resolveMinecart(Entity vehicle) {
        if (vehicle instanceof Minecart) return (Minecart) vehicle;
        if (vehicle instanceof ArmorStand) {
            Entity armorStandVehicle = vehicle.getVehicle();
            if (armorStandVehicle instanceof Minecart) return (Minecart) armorStandVehicle;
        }
        // Search passengers for a minecart (fallback)
        for (Entity passenger : vehicle.getPassengers()) {
            // Each passenger is resolved by the same rules, so a Minecart or
            // ArmorStand-on-Minecart anywhere below the vehicle is found depth first, and the
            // first hit wins.
            Minecart cart = resolveMinecart(passenger);
            if (cart != null) return cart;
        }
        // A null result makes onPacketReceive ignore the packet.
        return null;
    }

}
