// Stand-in host: delivers client packets to the PacketEvents stand-in listeners, as the network would.
package standin.extra;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import org.bukkit.entity.Player;

public final class StandInPackets {

    private StandInPackets() {
    }

    public static PacketReceiveEvent playerInput(Player player, boolean forward, boolean backward, boolean left,
            boolean right, boolean jump, boolean shift) {
        return deliver(new PacketReceiveEvent(PacketType.Play.Client.PLAYER_INPUT, player,
                forward, backward, left, right, jump, shift));
    }

    public static PacketReceiveEvent steerVehicle(Player player, float forward, float sideways, boolean jump,
            boolean unmount) {
        return deliver(new PacketReceiveEvent(PacketType.Play.Client.STEER_VEHICLE, player,
                sideways, forward, jump, unmount));
    }

    // Packets only reach listeners while the API is set up and initialized; the event is returned
    // so the caller can see whether a listener cancelled it.
    private static PacketReceiveEvent deliver(PacketReceiveEvent event) {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api != null && api.isInitialized()) {
            api.getEventManager().callEvent(event);
        }
        return event;
    }
}
