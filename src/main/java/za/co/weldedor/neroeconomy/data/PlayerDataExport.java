/*
 * Builds one JSON object holding what the economy keeps about a single player. build starts from
 * the ledger snapshot, which ledger flattens into account fields, chip redemptions, vesting and a
 * transactions array. It then adds the current economy time with its wall-clock equivalent, and
 * one section per store, each made by that store's exportFor for the same player. The sections are
 * added in a fixed order from several saved-data holders.
 */
package za.co.weldedor.neroeconomy.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.PlayerLedgerExport;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.vault.VaultSection;

public final class PlayerDataExport {
    private PlayerDataExport() {
    }
    public static JsonObject build(MinecraftServer server, UUID player) {
        // Both are required, so a missing one fails at once with IllegalArgumentException instead
        // of yielding a partial export.
        if (server == null || player == null) {
            throw new IllegalArgumentException("export subject");
        }
        // The ledger fields form the root object, so every later section is added beside them as a
        // sibling key.
        JsonObject root = ledger(EconomySavedData.get(server).export(player));
        // The current economy time and its wall-clock equivalent.
        long nowEco = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        // now is read only once, so economy_time and wall_time describe the same instant.
        root.addProperty("economy_time", nowEco);
        root.addProperty("wall_time", NeroEconomyCommon.CURRENCY_PROVIDER.toWallMillis(nowEco));
        root.add("market", MarketSavedData.get(server).exportFor(player));
        // Each EconomyStore part is exported under its own top-level key, next to the sections
        // from the other saved-data holders.
        root.add("book", EconomyStore.get(server).book().exportFor(player));
        root.add("offers", EconomyStore.get(server).offers().exportFor(player));
        root.add("rules", EconomyStore.get(server).rules().exportFor(player));
        root.add("trade_escrow", EconomyStore.get(server).tradeEscrow().exportFor(player));
        root.add("obligations", ObligationSavedData.get(server).exportFor(player));
        root.add("shops", ShopOwnershipState.get(server).exportFor(player));
        root.add("auto_traders", EconomyStore.get(server).autoTraders().exportFor(player));
        root.add("vault", VaultSection.get(server).exportFor(player));
        root.add("exchange", EconomyStore.get(server).exchange().exportFor(player));
        root.add("merchant_houses", EconomyStore.get(server).houses().exportFor(player));
        root.add("remote_spend", EconomyStore.get(server).remoteSpend().exportFor(player));
        root.add("sibling_payouts", EconomyStore.get(server).sibling().exportFor(player));
        root.add("milestones", EconomyStore.get(server).milestones().exportFor(player));
        root.add("perks", EconomyStore.get(server).perks().exportFor(player));
        return root;
    }

    public static JsonObject ledger(PlayerLedgerExport snapshot) {
        JsonObject root = new JsonObject();
        root.addProperty("player_uuid", snapshot.player().toString());
        root.addProperty("account_reference", snapshot.accountReference());
        root.addProperty("currency", snapshot.currency());
        root.addProperty("balance", snapshot.balance());
        root.addProperty("transaction_logging_opt_out", snapshot.transactionLoggingOptOut());
        // The redemption day and count are nested together under one key.
        JsonObject chipRedemptions = new JsonObject();
        chipRedemptions.addProperty("economy_day", snapshot.chipDay());
        chipRedemptions.addProperty("count", snapshot.chipCount());
        root.add("credit_chip_redemptions", chipRedemptions);
        // The locked part of the starting balance and whether it has vested.
        JsonObject vesting = new JsonObject();
        vesting.addProperty("locked_starting_balance", snapshot.lockedStartingBalance());
        vesting.addProperty("vested", snapshot.vested());
        root.add("starting_balance_vesting", vesting);
        root.addProperty("handbook_given", snapshot.handbookGiven());
        // An empty transaction list still writes an empty array, so the key is always present.
        JsonArray transactions = new JsonArray();
        // Each record becomes one object, appended in the order the snapshot yields them.
        snapshot.transactions().forEach(record -> {
            JsonObject entry = new JsonObject();
            // The record's type is written by its name() under the key reason, so JSON keys do not
            // match the accessor names.
            entry.addProperty("reason", record.type().name());
            entry.addProperty("amount", record.amount());
            entry.addProperty("currency", record.currency());
            entry.addProperty("timestamp", record.timestamp());
            // The source and destination account values are copied as the record gives them.
            entry.addProperty("source", record.sourceAccount());
            entry.addProperty("destination", record.destinationAccount());
            transactions.add(entry);
        });
        root.add("transactions", transactions);
        return root;
    }
}
