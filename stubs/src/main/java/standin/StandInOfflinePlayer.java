// Stand-in host: in-memory implementation of an offline player (org.bukkit.OfflinePlayer).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;
    private final boolean playedBefore;

    public StandInOfflinePlayer(UUID id, String name, boolean playedBefore) {
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Fixed when this object is made, while Bukkit servers answer from the player's saved
        // data.
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return StandInServer.get().getPlayer(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer && id.equals(((OfflinePlayer) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
