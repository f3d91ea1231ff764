/*
 * Turns the results of placing book orders and of direct purchases into chat messages for the
 * player involved, with item ids shown by their registry display names. Each reporting method
 * sends one refusal message and stops when the outcome failed. Otherwise it sends one message for
 * each nonzero part of the outcome: what filled at once, what rests on the book, fees, refunds,
 * price adjustments and delivery to the vault. Order messages read the market fee percent from
 * config at the moment they are sent.
 */
package za.co.weldedor.neroeconomy.menu;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.book.Fill;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.market.PurchaseOutcome;

public final class TradeMessages {
    private TradeMessages() {}

    /**
     * Looks the id up in the item registry and uses a default stack's item name. An id with no
     * registered item falls back to its literal text, and a null id gives an empty component.
     */
    public static Component itemName(Identifier itemId) {
        if (itemId == null) return Component.empty();
        return BuiltInRegistries.ITEM.getOptional(itemId)
                .map(item -> new ItemStack(item).getItemName())
                .orElseGet(() -> Component.literal(itemId.toString()));
    }

    /**
     * A string that fails to parse is shown as it is, and a null string becomes the literal text
     * "null" through String.valueOf.
     */
    public static Component itemName(String itemId) {
        Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
        return id == null ? Component.literal(String.valueOf(itemId)) : itemName(id);
    }

    /**
     * A partly filled order reaches both the sold-now and the listed branch, so the seller can get
     * up to three messages, in the order fill, rest, listing fee.
     */
    public static void sellOrder(ServerPlayer seller, Placed placed, String itemId, long unitPrice) {
        if (!placed.ok()) {
            seller.sendSystemMessage(Component.translatable("message.neroeconomy.order.refused",
                    Component.translatable(placed.result().translationKey())));
            return;
        }
        Component item = itemName(itemId);
        if (placed.filled() > 0) {
            seller.sendSystemMessage(Component.translatable("message.neroeconomy.order.sold_now",
                    placed.filled(), item, placed.base(), placed.fees(), placed.sellerReceives()));
        }
        if (placed.rested() > 0) {
            seller.sendSystemMessage(Component.translatable("message.neroeconomy.order.sell_listed",
                    placed.rested(), item, unitPrice,
                    Fees.percentText(EconomyConfig.MARKET_FEE_PERCENT.get()), shortId(placed.orderId())));
        }
        if (placed.listingFee() > 0) {
            seller.sendSystemMessage(Component.translatable("message.neroeconomy.order.listing_fee",
                    placed.listingFee()));
        }
    }

    public static void buyOrder(ServerPlayer buyer, Placed placed, String itemId, long unitPrice) {
        if (!placed.ok()) {
            buyer.sendSystemMessage(Component.translatable("message.neroeconomy.order.refused",
                    Component.translatable(placed.result().translationKey())));
            return;
        }
        Component item = itemName(itemId);
        if (placed.filled() > 0) {
            buyer.sendSystemMessage(Component.translatable("message.neroeconomy.order.bought_now",
                    placed.filled(), item, placed.buyerPaid()));
            // Adjustments are summed over all fills and shown as one net figure. Fills of +3 and
            // -5 net to -2, which is reported as a discount of 2; a net of zero sends neither
            // message.
            long adjustment = 0;
            boolean discountSkipped = false;
            for (Fill fill : placed.fills()) {
                adjustment += fill.adjustment();
                // A single fill with a skipped discount is enough to send the notice.
                discountSkipped |= fill.discountSkipped();
            }
            if (adjustment > 0) {
                buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.surcharge", adjustment));
            } else if (adjustment < 0) {
                buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.discount", -adjustment));
            }
            if (discountSkipped) {
                buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.discount_skipped"));
            }
            // The refund and vault notices sit inside the filled branch, so an order that only
            // rests never reports them.
            if (placed.refunded() > 0) {
                buyer.sendSystemMessage(Component.translatable("message.neroeconomy.order.refunded",
                        placed.refunded()));
            }
            if (placed.toVault()) buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.to_vault"));
        }
        if (placed.rested() > 0) {
            buyer.sendSystemMessage(Component.translatable("message.neroeconomy.order.buy_listed",
                    placed.rested(), item, unitPrice, unitPrice * placed.rested(), shortId(placed.orderId())));
        }
        if (placed.listingFee() > 0) {
            buyer.sendSystemMessage(Component.translatable("message.neroeconomy.order.listing_fee",
                    placed.listingFee()));
        }
    }

    /**
     * Takes the first eight characters of the UUID text, which is its first hex group; null gives
     * an empty string.
     */
    public static String shortId(UUID id) {
        return id == null ? "" : id.toString().substring(0, 8);
    }

    /**
     * The caller supplies both message keys. The failure key gets the translated result as its one
     * argument, and the success key gets quantity, item name and amount paid.
     */
    public static void purchase(ServerPlayer buyer, PurchaseOutcome outcome, int quantity, Identifier itemId,
            String successKey, String failedKey) {
        if (!outcome.success()) {
            buyer.sendSystemMessage(Component.translatable(failedKey,
                    Component.translatable(outcome.result().translationKey())));
            return;
        }
        buyer.sendSystemMessage(Component.translatable(successKey, quantity, itemName(itemId), outcome.paid()));
        long adjustment = outcome.adjustment();
        if (adjustment > 0) {
            buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.surcharge", adjustment));
        } else if (adjustment < 0) {
            buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.discount", -adjustment));
        }
        if (outcome.discountSkipped()) {
            buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.discount_skipped"));
        }
        if (outcome.toVault()) {
            buyer.sendSystemMessage(Component.translatable("gui.neroeconomy.purchase.to_vault"));
        }
    }
}
