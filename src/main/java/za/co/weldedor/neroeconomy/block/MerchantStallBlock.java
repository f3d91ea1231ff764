package za.co.weldedor.neroeconomy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MerchantStallBlock extends Block {
    public MerchantStallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
