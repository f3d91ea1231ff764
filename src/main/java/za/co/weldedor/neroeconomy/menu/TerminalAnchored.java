package za.co.weldedor.neroeconomy.menu;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A menu anchored to a terminal block entity.
 */
public interface TerminalAnchored {
    /**
     * Null when the menu was built without a terminal, as EconomyHubMenu's registry constructor
     * does.
     */
    BlockEntity terminalAnchor();
}
