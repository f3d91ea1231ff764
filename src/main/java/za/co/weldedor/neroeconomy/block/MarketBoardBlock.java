package za.co.weldedor.neroeconomy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MarketBoardBlock extends Block {
    public MarketBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
