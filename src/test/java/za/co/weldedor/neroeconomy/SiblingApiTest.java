/*
 * Registers a test mod through a descriptor in the mods folder whose entrypoint is the nested
 * OtherMod, then calls the public economy API directly against the started server. OtherMod runs
 * while mods load and keeps its caller, registration results and paid events in static fields,
 * which the tests read afterwards from the same JVM. The first test goes through payments,
 * charges, transfers, foreign accounts, exchange data, pricing with a shock, and a delivery job.
 * The second checks the refusals for a spent budget, an unclaimed reason, and claims or exclusions
 * made after loading.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import za.co.weldedor.neroeconomy.api.CommodityApi;
import za.co.weldedor.neroeconomy.api.CommodityClass;
import za.co.weldedor.neroeconomy.api.DeliveryJobApi;
import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.api.ForeignAccountId;
import za.co.weldedor.neroeconomy.api.MarketListingView;
import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.api.PriceModifierRegistry;
import za.co.weldedor.neroeconomy.api.PricingEngine;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/** Another mod (installed in the mods folder) calling the public API on the server thread. */
class SiblingApiTest extends ServerTest {
    /** The other mod: while mods load it registers an item, claims its reasons and registers defaults. */
    public static final class OtherMod implements ModInitializer {
        /**
         * Static because the loader, not the test, creates the instance; the tests read these
         * fields through the class.
         */
        static EconomyCaller caller;
        /**
         * Filled during loading and by event callbacks, then read by the test methods.
         */
        static final List<Object> results = new CopyOnWriteArrayList<>();
        static final List<EconomyEvents.SiblingPaid> paid = new CopyOnWriteArrayList<>();

        @Override
        public void onInitialize() {
            Identifier chunk = Identifier.fromNamespaceAndPath("testsibling", "ore_chunk");
            Registry.register(BuiltInRegistries.ITEM, chunk, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, chunk))));
            // Only quest_reward and bank are claimed, so any other reason is refused with
            // UNKNOWN_REASON.
            caller = SiblingEconomy.claim("testsibling", Set.of("quest_reward", "bank"));
            // Results are recorded in call order: ACCEPTED for this item, FOREIGN_KEY for the
            // minecraft:diamond spec outside this mod's namespace, and ACCEPTED for the exclusion.
            results.add(CommodityApi.registerDefault("testsibling", new CommodityApi.CommoditySpec(
                    "testsibling:ore_chunk", 40, CommodityClass.STAPLE, null, null, null, null, null, null, null, null)));
            results.add(CommodityApi.registerDefault("testsibling", new CommodityApi.CommoditySpec(
                    "minecraft:diamond", 40, CommodityClass.RARE, null, null, null, null, null, null, null, null)));
            results.add(CommodityApi.exclude("testsibling", "testsibling:ore_dust"));
            // Returns 2.0 for every context; the diamond quote of 200 on a base price of 100
            // matches that factor.
            PriceModifierRegistry.register("testsibling", context -> 2.0);
            EconomyEvents.onSiblingPaid(paid::add);
        }
    }

    MinecraftServer game;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        // The descriptor names OtherMod as the main entrypoint, so it runs when the server loads
        // mods.
        Files.writeString(dir.resolve("mods/testsibling.json"), "{\"id\":\"testsibling\",\"version\":\"1.0\","
                + "\"entrypoints\":{\"main\":[\"" + OtherMod.class.getName() + "\"]}}");
        // A daily caller budget of 300 is what makes the second 200 payment in
        // callerBudgetAndLateClaimsAreRefused fail.
        server = TestServer.withConfig(dir, "startingBalanceVestMinutes = 0", "siblingCallerDailyBudget = 300")
                .run("join Alice", "join Bob");
        // Kept so the API calls can be passed the underlying MinecraftServer.
        game = server.host.server;
    }

    private UUID id(String name) {
        return server.host.player(name).getUUID();
    }

    private String balance(String name) throws Exception {
        server.said(name);
        return server.run("as " + name + " /eco balance").text(name);
    }

    @Test
    void anotherModPaysChargesAndReadsTheEconomy() throws Exception {
        EconomyCaller caller = OtherMod.caller;
        assertTrue(SiblingEconomy.available(game));
        assertEquals(List.of(CommodityApi.Registration.ACCEPTED, CommodityApi.Registration.FOREIGN_KEY,
                CommodityApi.Registration.ACCEPTED), OtherMod.results);
        assertEquals(40, CommodityApi.commodity(game, "testsibling:ore_chunk").orElseThrow().referencePrice());

        assertEquals(EconomyResult.APPLIED, caller.pay(game, id("Alice"), 200, "quest_reward", "q1"));
        // The same reason and the same key "q1" make the repeat a duplicate, and nothing is paid
        // twice.
        assertEquals(EconomyResult.DUPLICATE, caller.pay(game, id("Alice"), 200, "quest_reward", "q1"));
        assertEquals(EconomyResult.APPLIED, caller.charge(game, id("Alice"), 50, "quest_reward", null));
        // A fee of 5 on 100, which is why the transfer of 100 reaches Bob as 95.
        assertEquals(5, caller.feeFor(100));
        assertEquals(EconomyResult.APPLIED, caller.transfer(game, id("Alice"), id("Bob"), 100, "quest_reward", null));
        ForeignAccountId bank = new ForeignAccountId("testsibling", "bank/alice");
        assertEquals(EconomyResult.APPLIED, caller.deposit(game, id("Alice"), bank, 30, "bank", null));
        assertEquals(EconomyResult.APPLIED, caller.withdraw(game, bank, id("Bob"), 10, "bank", null));
        // 30 deposited minus 10 withdrawn leaves 20 in the foreign account.
        assertEquals(20, caller.balance(game, bank));
        assertEquals("Balance: 120 credits", balance("Alice")); // 100 + 200 - 50 - 100 - 30
        assertEquals("Balance: 205 credits", balance("Bob"));   // 100 + 95 + 10
        // The budget of 300 less the 200 paid leaves 100; the charge, transfer, deposit and
        // withdrawal here leave it unchanged.
        assertEquals(100, caller.remainingToday(game));
        server.run("tick");
        // The paid event is checked after a tick, so the first event recorded is the 200 quest
        // payment.
        assertEquals(200, OtherMod.paid.get(0).amount());

        assertTrue(ExchangeApi.enabled());
        assertTrue(ExchangeApi.stocks(game).stream().anyMatch(stock -> stock.id().equals("neroeconomy:harvest_co")));
        assertTrue(ExchangeApi.index(game).isPresent());

        MarketListingView diamond = listing("minecraft:diamond", 100);
        assertEquals(200, PricingEngine.quote(diamond, id("Bob")).unitPrice());
        MarketShocks.applyShock("minecraft:diamond", 1.5, Duration.ofMinutes(30));
        assertTrue(MarketShocks.active("minecraft:diamond"));
        // The 1.5 shock on top of the mod's factor of 2 turns the base price of 100 into 300.
        assertEquals(300, PricingEngine.quote(diamond, id("Bob")).unitPrice());

        // A deadline one hour (3,600,000 ms) after the currency provider's current time.
        long later = NeroEconomyCommon.CURRENCY_PROVIDER.now() + 3_600_000L;
        assertNotNull(DeliveryJobApi.postSystem(game, "minecraft:diamond", 4, "spawn", 50, later));
        assertTrue(server.run("as Bob /eco delivery list").text("Bob").contains("minecraft:diamond"), server.text("Bob"));
    }

    @Test
    void callerBudgetAndLateClaimsAreRefused() throws Exception {
        assertEquals(EconomyResult.APPLIED, OtherMod.caller.pay(game, id("Alice"), 200, "quest_reward", null));
        // Another 200 would go past the 300 budget, of which 200 is already used, so nothing is
        // paid and Bob keeps his 100.
        assertEquals(EconomyResult.CALLER_BUDGET_SPENT, OtherMod.caller.pay(game, id("Bob"), 200, "quest_reward", null));
        assertEquals(EconomyResult.UNKNOWN_REASON, OtherMod.caller.pay(game, id("Bob"), 10, "lottery", null));
        assertEquals("Balance: 100 credits", balance("Bob"));
        // Claiming after mods have loaded throws, and so does a commodity exclusion, which returns
        // TOO_LATE.
        assertThrows(IllegalStateException.class, () -> SiblingEconomy.claim("testsibling2", Set.of("late")));
        assertEquals(CommodityApi.Registration.TOO_LATE, CommodityApi.exclude("testsibling", "testsibling:ore_chunk"));
        // Without a server the economy reports itself unavailable rather than throwing.
        assertFalse(SiblingEconomy.available(null));
    }

    private static MarketListingView listing(String item, long price) {
        // A minimal listing of one unit whose id is derived from the item name's bytes, so the
        // same item always gives the same id.
        return new MarketListingView() {
            public UUID listingId() { return UUID.nameUUIDFromBytes(item.getBytes()); }
            public Identifier itemId() { return Identifier.parse(item); }
            public Set<Identifier> tags() { return Set.of(); }
            public long baseUnitPrice() { return price; }
            public int availableQuantity() { return 1; }
        };
    }
}
