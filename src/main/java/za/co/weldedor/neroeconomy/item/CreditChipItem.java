/*
 * Redeems one credit chip for credits when a player uses it on a bank terminal block. The server
 * checks the terminal, the player and the held stack, and asks CreditChipRules for a refusal. It
 * then reserves a daily redemption slot before taking the chip and paying from the chip budget. If
 * payment fails, the chip and the slot are both given back, and each outcome sends the player a
 * translated message.
 */
package za.co.weldedor.neroeconomy.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.BankTerminalBlock;
import za.co.weldedor.neroeconomy.block.BankTerminalBlockEntity;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.CreditChipRules;
import za.co.weldedor.neroeconomy.economy.CreditChipSchedule;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;

public final class CreditChipItem extends Item {
	public CreditChipItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof BankTerminalBlock)) {
			return InteractionResult.PASS;
		}
		// The client only reports success; every check, ledger call and stack change happens on
		// the server.
		if (context.getLevel().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof BankTerminalBlockEntity terminal) || terminal.isRemoved()) {
			return InteractionResult.PASS;
		}
		if (!(context.getPlayer() instanceof ServerPlayer player)) {
			return InteractionResult.FAIL;
		}
		ItemStack held = context.getItemInHand();
		if (held.isEmpty()) {
			return InteractionResult.FAIL;
		}

		// Read once, so the refusal check, the reservation and the limit message all use the same
		// limit.
		int dailyLimit = EconomyConfig.CREDIT_CHIP_DAILY_LIMIT.get();
		String refusal = CreditChipRules.refusal(
				EconomyHealth.frozen(),
				player.isCreative(),
				player.isSpectator(),
				player.hasInfiniteMaterials(),
				dailyLimit);
		if (refusal != null) {
			player.sendSystemMessage(Component.translatable(refusal));
			return InteractionResult.FAIL;
		}

		// Counted before reserving, so the value and percent reflect only redemptions made before
		// this one.
		int previousRedemptions = NeroEconomyCommon.CURRENCY_PROVIDER.chipRedemptionsToday(player.getUUID());
		long baseValue = EconomyConfig.CREDIT_CHIP_VALUE.get();
		long value = CreditChipSchedule.value(baseValue, previousRedemptions);
		// A failed reservation returns before the stack shrinks, so the player keeps the chip.
		if (!NeroEconomyCommon.CURRENCY_PROVIDER.reserveChipRedemption(player.getUUID(), dailyLimit)) {
			player.sendSystemMessage(Component.translatable("item.neroeconomy.credit_chip.limit_reached", dailyLimit));
			return InteractionResult.FAIL;
		}
		// The chip is removed before payment and put back below if the payment is refused.
		held.shrink(1);
		LedgerResult result = NeroEconomyCommon.CURRENCY_PROVIDER.payFromReserve(
				CreditChipRules.BUDGET,
				player.getUUID(),
				value,
				TransactionType.CREDIT_CHIP_REDEMPTION);
		if (!result.ok()) {
			// Payment refused: give the chip back and free the reserved redemption slot.
			held.grow(1);
			NeroEconomyCommon.CURRENCY_PROVIDER.releaseChipRedemption(player.getUUID());
			// Failure results without their own key fall back to the generic refusal message.
			String message = switch (result) {
				case FROZEN -> "message.neroeconomy.frozen";
				case RESERVE_SHORT -> "item.neroeconomy.credit_chip.reserve_empty";
				case BUDGET_SPENT -> "item.neroeconomy.credit_chip.budget_spent";
				default -> "item.neroeconomy.credit_chip.refused";
			};
			player.sendSystemMessage(Component.translatable(message));
			return InteractionResult.FAIL;
		}
		player.sendSystemMessage(Component.translatable(
				"item.neroeconomy.credit_chip.redeemed",
				value,
				CreditChipSchedule.percent(previousRedemptions)));
		return InteractionResult.SUCCESS;
	}
}
