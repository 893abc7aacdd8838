// Stand-in host: in-memory implementation of org.bukkit.inventory.meta.ItemMeta (and Damageable).
package standin.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Every item meta is also Damageable, as on the server. The kind of meta follows the material:
 * PLAYER_HEAD gets StandInSkullMeta, FILLED_MAP gets StandInMapMeta, everything else this class.
 */
public class StandInItemMeta implements Damageable {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private int damage;
    private StandInPersistentDataContainer container = new StandInPersistentDataContainer();

    public static StandInItemMeta forMaterial(Material type) {
        // Only player heads and filled maps get their own meta here. On the server many other
        // materials also get their own meta, such as potions, books and leather armour.
        return switch (type.name()) {
            case "PLAYER_HEAD" -> new StandInSkullMeta();
            case "FILLED_MAP" -> new StandInMapMeta();
            default -> new StandInItemMeta();
        };
    }

    /** A copy of meta of the kind that type takes; fields the new kind lacks are dropped. */
    public static StandInItemMeta copyFor(Material type, StandInItemMeta meta) {
        StandInItemMeta copy = forMaterial(type);
        copy.copyFrom(meta);
        return copy;
    }

    protected void copyFrom(StandInItemMeta other) {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        customModelData = other.customModelData;
        damage = other.damage;
        container = other.container.copy();
    }

    /** True when the meta carries nothing, so an ItemStack keeps no meta at all. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && damage == 0 && container.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        // Since 1.21.4 the integer is the first float of the component.
        return new StandInCustomModelDataComponent(
                customModelData == null ? List.of() : List.of(customModelData.floatValue()), List.of());
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = newInstance();
        copy.copyFrom(this);
        return copy;
    }

    protected StandInItemMeta newInstance() {
        return new StandInItemMeta();
    }

    /** The map written under "meta" of a serialized ItemStack. */
    public Map<String, Object> serialize() {
        // The map has no "meta-type" entry, which the server's ItemMeta serialization writes to
        // name the kind of meta.
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", displayName);
        }
        if (lore != null) {
            out.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            out.put("custom-model-data", customModelData);
        }
        if (damage != 0) {
            out.put("Damage", damage);
        }
        if (!container.isEmpty()) {
            out.put("PublicBukkitValues", container.serialize());
        }
        return out;
    }

    /** Reads back what serialize wrote, as a meta of the kind type takes. */
    public static StandInItemMeta deserialize(Material type, Map<?, ?> map) {
        StandInItemMeta meta = forMaterial(type);
        meta.readFrom(map);
        return meta;
    }

    protected void readFrom(Map<?, ?> map) {
        if (map.get("display-name") != null) {
            displayName = String.valueOf(map.get("display-name"));
        }
        if (map.get("lore") instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object line : list) {
                lines.add(String.valueOf(line));
            }
            setLore(lines);
        }
        if (map.get("custom-model-data") instanceof Number number) {
            customModelData = number.intValue();
        }
        if (map.get("Damage") instanceof Number number) {
            damage = number.intValue();
        }
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            container = StandInPersistentDataContainer.deserialize(values);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta other = (StandInItemMeta) o;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData) && damage == other.damage
                && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, customModelData, damage, container);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }
}
