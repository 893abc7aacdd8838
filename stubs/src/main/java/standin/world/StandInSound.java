// Stand-in host: in-memory implementation of org.bukkit.Sound constants.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Sound;

public final class StandInSound implements Sound {

    private static final List<Sound> ALL = new ArrayList<>();

    private final String name;

    private StandInSound(String name) {
        this.name = name;
    }

    public static Sound register(String name) {
        Sound sound = new StandInSound(name);
        ALL.add(sound);
        return sound;
    }

    public static Sound[] all() {
        return ALL.toArray(new Sound[0]);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
