// Stand-in host: in-memory implementation of org.bukkit.potion.PotionEffectType.
package standin.entity;

import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

public final class StandInPotionEffectType extends PotionEffectType {

    private final NamespacedKey key;
    private final String name;

    public StandInPotionEffectType(NamespacedKey key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + ", " + name + "]";
    }
}
