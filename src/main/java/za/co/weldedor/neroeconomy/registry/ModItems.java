/*
 * Registers the mod's items: a block item for each of the seven blocks in ModBlocks, sharing the
 * block's name, plus the credit chip and the traders handbook. Each supplier receives the registry
 * key and passes it to setId, so the item properties carry their own id. creativeContents gathers
 * the registered items for the creative tab.
 */
package za.co.weldedor.neroeconomy.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.neroeconomy.item.CreditChipItem;
import za.co.weldedor.neroeconomy.item.TradersHandbookItem;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModItems {
    public static final RegistrationProvider<Item> ITEMS = RegistrationProvider.get(Registries.ITEM, "neroeconomy");

    /**
     * The block is fetched inside the supplier, so the block entry must be resolved before this
     * item is created.
     */
    public static final RegistrationProvider.RegistryEntry<BlockItem> BANK_TERMINAL = ITEMS.register("bank_terminal",
            key -> new BlockItem(ModBlocks.BANK_TERMINAL.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> PLAYER_SHOP = ITEMS.register("player_shop",
            key -> new BlockItem(ModBlocks.PLAYER_SHOP.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> TRADING_TERMINAL = ITEMS.register("trading_terminal",
            key -> new BlockItem(ModBlocks.TRADING_TERMINAL.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> MARKET_BOARD = ITEMS.register("market_board",
            key -> new BlockItem(ModBlocks.MARKET_BOARD.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> AUTO_TRADER = ITEMS.register("auto_trader",
            key -> new BlockItem(ModBlocks.AUTO_TRADER.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> EXCHANGE_TERMINAL = ITEMS.register("exchange_terminal",
            key -> new BlockItem(ModBlocks.EXCHANGE_TERMINAL.get(), new Item.Properties().setId(key)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> MERCHANT_STALL = ITEMS.register("merchant_stall",
            key -> new BlockItem(ModBlocks.MERCHANT_STALL.get(), new Item.Properties().setId(key)));
    /**
     * Credit chips stack to 16 per slot; the handbook on the next entry stacks to 1, so each copy
     * takes its own slot.
     */
    public static final RegistrationProvider.RegistryEntry<CreditChipItem> CREDIT_CHIP = ITEMS.register("credit_chip",
            key -> new CreditChipItem(new Item.Properties().setId(key).stacksTo(16)));
    public static final RegistrationProvider.RegistryEntry<TradersHandbookItem> TRADERS_HANDBOOK = ITEMS.register("traders_handbook",
            key -> new TradersHandbookItem(new Item.Properties().setId(key).stacksTo(1)));

    private ModItems() {
    }

    public static void init() {
    }

    /**
     * Calls get on every entry, so it must only be called after registration has run; the list
     * order is the order the creative tab shows, from bank terminal to handbook.
     */
    public static List<ItemLike> creativeContents() {
        return List.of(BANK_TERMINAL.get(), PLAYER_SHOP.get(), TRADING_TERMINAL.get(),
                MARKET_BOARD.get(), AUTO_TRADER.get(), EXCHANGE_TERMINAL.get(), MERCHANT_STALL.get(),
                CREDIT_CHIP.get(), TRADERS_HANDBOOK.get());
    }
}
