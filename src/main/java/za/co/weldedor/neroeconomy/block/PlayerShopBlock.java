package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PlayerShopBlock extends Block {
    public PlayerShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean canBreak(Level level, BlockPos pos, Player player) {
        return true;
    }
}
