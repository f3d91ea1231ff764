// Stand-in for net.neoforged.fml.ModList: the mods the loader has loaded.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    protected ModList() {}

    public static ModList get() { return INSTANCE; }

    /** The loader lists a mod as loaded. */
    public void add(ModContainer mod) {
        mods.add(mod);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModInfo().getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }
}
