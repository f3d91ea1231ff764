package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The player shop: owned by whoever places it, open to every buyer. */
public final class PlayerShopBlock extends Block implements EntityBlock {
    public PlayerShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Only the owner may break an owned shop. Loaders ask this for every broken block, so anything
     * else, an unowned shop included, may be broken.
     */
    public static boolean canBreak(Level level, BlockPos pos, Player player) {
        return !(level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop)
                || !shop.hasOwner() || shop.isOwner(player.getUUID());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlayerShopBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer becomes the owner; claim does nothing on the client.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop) {
            shop.claim(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Owner and buyers open the same menu; PlayerShopMenu tells them apart.
        if (player instanceof ServerPlayer server
                && level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop) {
            server.openMenu(shop);
        }
        return InteractionResult.SUCCESS;
    }
}
