/*
 * Registers the mod's seven block entity types in the neroeconomy namespace, each tied to the
 * block of the same name from ModBlocks. Every entry goes through the shared RegistrationProvider,
 * whose supplier builds the type with BlockEntityTypeCompat from a constructor reference and that
 * block.
 */
package za.co.weldedor.neroeconomy.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.neroeconomy.block.AutoTraderBlockEntity;
import za.co.weldedor.neroeconomy.block.BankTerminalBlockEntity;
import za.co.weldedor.neroeconomy.block.ExchangeTerminalBlockEntity;
import za.co.weldedor.neroeconomy.block.MarketBoardBlockEntity;
import za.co.weldedor.neroeconomy.block.MerchantStallBlockEntity;
import za.co.weldedor.neroeconomy.block.PlayerShopBlockEntity;
import za.co.weldedor.neroeconomy.block.TradingTerminalBlockEntity;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModBlockEntities {
    public static final RegistrationProvider<BlockEntityType<?>> TYPES = RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE,
            "neroeconomy");

    /**
     * The block is read inside the supplier, not when the field is set, so the matching ModBlocks
     * entry must be resolvable by the time the provider runs this supplier.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<BankTerminalBlockEntity>> BANK_TERMINAL = TYPES.register("bank_terminal",
            key -> BlockEntityTypeCompat.create(BankTerminalBlockEntity::new, ModBlocks.BANK_TERMINAL.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<PlayerShopBlockEntity>> PLAYER_SHOP = TYPES.register("player_shop",
            key -> BlockEntityTypeCompat.create(PlayerShopBlockEntity::new, ModBlocks.PLAYER_SHOP.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<TradingTerminalBlockEntity>> TRADING_TERMINAL = TYPES.register("trading_terminal",
            key -> BlockEntityTypeCompat.create(TradingTerminalBlockEntity::new, ModBlocks.TRADING_TERMINAL.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<MarketBoardBlockEntity>> MARKET_BOARD = TYPES.register("market_board",
            key -> BlockEntityTypeCompat.create(MarketBoardBlockEntity::new, ModBlocks.MARKET_BOARD.get()));
    /**
     * This is the type whose instances ForgePlatformInfo gives an item handler capability.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<AutoTraderBlockEntity>> AUTO_TRADER = TYPES.register("auto_trader",
            key -> BlockEntityTypeCompat.create(AutoTraderBlockEntity::new, ModBlocks.AUTO_TRADER.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<ExchangeTerminalBlockEntity>> EXCHANGE_TERMINAL = TYPES.register("exchange_terminal",
            key -> BlockEntityTypeCompat.create(ExchangeTerminalBlockEntity::new, ModBlocks.EXCHANGE_TERMINAL.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<MerchantStallBlockEntity>> MERCHANT_STALL = TYPES.register("merchant_stall",
            key -> BlockEntityTypeCompat.create(MerchantStallBlockEntity::new, ModBlocks.MERCHANT_STALL.get()));

    private ModBlockEntities() {
    }

    /**
     * Has no body; calling it still forces the class to load, which runs the static registrations
     * above.
     */
    public static void init() {
    }
}
