/*
 * Registers seven economy blocks in the block registry under the neroeconomy namespace, each built
 * by a factory lambda that receives its registry key. All seven share one set of metal properties
 * from properties(), differing only in block class and id. The fields register while the class
 * initializes, so something must load the class, typically by calling init(), before the registry
 * is filled.
 */
package za.co.weldedor.neroeconomy.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.neroeconomy.block.AutoTraderBlock;
import za.co.weldedor.neroeconomy.block.BankTerminalBlock;
import za.co.weldedor.neroeconomy.block.ExchangeTerminalBlock;
import za.co.weldedor.neroeconomy.block.MarketBoardBlock;
import za.co.weldedor.neroeconomy.block.MerchantStallBlock;
import za.co.weldedor.neroeconomy.block.PlayerShopBlock;
import za.co.weldedor.neroeconomy.block.TradingTerminalBlock;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

public final class ModBlocks {
    /**
     * Every register call below goes through this provider, so each name becomes an id in the
     * neroeconomy namespace.
     */
    public static final RegistrationProvider<Block> BLOCKS = RegistrationProvider.get(Registries.BLOCK, "neroeconomy");

    /**
     * The factory receives the block's registry key and stamps it onto fresh properties with
     * setId, so the block is built with the id it is registered under.
     */
    public static final RegistryEntry<BankTerminalBlock> BANK_TERMINAL = BLOCKS.register("bank_terminal", key ->
            new BankTerminalBlock(properties().setId(key)));
    public static final RegistryEntry<PlayerShopBlock> PLAYER_SHOP = BLOCKS.register("player_shop", key ->
            new PlayerShopBlock(properties().setId(key)));
    public static final RegistryEntry<TradingTerminalBlock> TRADING_TERMINAL = BLOCKS.register("trading_terminal", key ->
            new TradingTerminalBlock(properties().setId(key)));
    public static final RegistryEntry<MarketBoardBlock> MARKET_BOARD = BLOCKS.register("market_board", key ->
            new MarketBoardBlock(properties().setId(key)));
    public static final RegistryEntry<AutoTraderBlock> AUTO_TRADER = BLOCKS.register("auto_trader", key ->
            new AutoTraderBlock(properties().setId(key)));
    public static final RegistryEntry<ExchangeTerminalBlock> EXCHANGE_TERMINAL = BLOCKS.register("exchange_terminal", key ->
            new ExchangeTerminalBlock(properties().setId(key)));
    public static final RegistryEntry<MerchantStallBlock> MERCHANT_STALL = BLOCKS.register("merchant_stall", key ->
            new MerchantStallBlock(properties().setId(key)));

    private ModBlocks() {
    }

    /**
     * Each call returns a new builder, so one block's setId never leaks into another block's
     * properties.
     */
    private static BlockBehaviour.Properties properties() {
        // Destroy time is 3.5 and explosion resistance 6.0; drops happen only with the correct
        // tool, and noOcclusion keeps neighbouring faces rendered since these blocks are not
        // treated as full opaque cubes.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion();
    }

    /**
     * The body is empty on purpose: calling it forces class loading, which runs the static
     * register calls above.
     */
    public static void init() {
    }
}
