// Stand-in for net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends net.neoforged.bus.api.Event {
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T,C> capability, BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE,C,T> provider) { }
    protected RegisterCapabilitiesEvent() {}
}
