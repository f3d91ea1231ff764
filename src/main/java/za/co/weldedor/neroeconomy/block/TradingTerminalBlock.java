package za.co.weldedor.neroeconomy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class TradingTerminalBlock extends Block {
    public TradingTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
