// Stand-in host: in-memory implementation of org.bukkit.block.data.BlockData.
package standin.world;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {

    private final Material material;

    public StandInBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public BlockData clone() {
        return new StandInBlockData(material);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlockData other && other.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }
}
