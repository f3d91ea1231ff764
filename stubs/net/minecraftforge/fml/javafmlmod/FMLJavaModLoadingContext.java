// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: what the loader hands a mod's entry class.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(BusGroup modBusGroup) {
        this.modBusGroup = modBusGroup;
    }

    public BusGroup getModBusGroup() { return modBusGroup; }
}
