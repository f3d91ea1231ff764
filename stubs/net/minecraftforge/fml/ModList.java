// Stand-in for net.minecraftforge.fml.ModList: the mods the loader has loaded.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final List<ModContainer> MODS = new CopyOnWriteArrayList<>();

    protected ModList() {}

    /** The loader lists a mod as loaded. */
    public static void add(ModContainer mod) {
        MODS.add(mod);
    }

    public static Optional<? extends ModContainer> getModContainerById(String modId) {
        return MODS.stream().filter(mod -> mod.getModInfo().getModId().equals(modId)).findFirst();
    }

    public static List<IModInfo> getMods() {
        return MODS.stream().map(ModContainer::getModInfo).toList();
    }
}
