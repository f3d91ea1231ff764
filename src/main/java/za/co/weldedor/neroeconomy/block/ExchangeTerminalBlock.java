package za.co.weldedor.neroeconomy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ExchangeTerminalBlock extends Block {
    public ExchangeTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
