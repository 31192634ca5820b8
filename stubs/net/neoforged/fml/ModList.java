// Stand-in for NeoForge's ModList (mod loader): answers which other mods the host reports loaded.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Set by the host when it loads the mods. */
    public void setLoaded(Set<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
