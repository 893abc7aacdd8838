// Stand-in host: in-memory implementation of org.bukkit.inventory.meta.SkullMeta.
package standin.inventory;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    // The head keeps the owner's id (the server keeps a profile), and resolves the player on demand.
    private UUID owner;

    @Override
    protected void copyFrom(StandInItemMeta other) {
        super.copyFrom(other);
        if (other instanceof StandInSkullMeta skull) {
            owner = skull.owner;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner == null ? null : Bukkit.getOfflinePlayer(owner);
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    protected StandInItemMeta newInstance() {
        return new StandInSkullMeta();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (owner != null) {
            out.put("skull-owner", owner.toString());
        }
        return out;
    }

    @Override
    protected void readFrom(Map<?, ?> map) {
        super.readFrom(map);
        if (map.get("skull-owner") != null) {
            owner = UUID.fromString(String.valueOf(map.get("skull-owner")));
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner, ((StandInSkullMeta) o).owner);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(owner);
    }
}
