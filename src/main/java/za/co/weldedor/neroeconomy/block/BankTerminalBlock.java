package za.co.weldedor.neroeconomy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BankTerminalBlock extends Block {
    public BankTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
