// Stand-in host: in-memory implementation of org.bukkit.inventory.meta.components.CustomModelDataComponent.
package standin.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public class StandInCustomModelDataComponent implements CustomModelDataComponent {

    private final List<Float> floats;
    private final List<String> strings;

    public StandInCustomModelDataComponent(List<Float> floats, List<String> strings) {
        this.floats = new ArrayList<>(floats);
        this.strings = new ArrayList<>(strings);
    }

    @Override
    public List<Float> getFloats() {
        return new ArrayList<>(floats);
    }

    @Override
    public List<String> getStrings() {
        return new ArrayList<>(strings);
    }
}
