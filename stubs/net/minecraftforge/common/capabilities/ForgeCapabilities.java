// Stand-in for net.minecraftforge.common.capabilities.ForgeCapabilities: Forge's own capability tokens.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>();

    protected ForgeCapabilities() {}
}
