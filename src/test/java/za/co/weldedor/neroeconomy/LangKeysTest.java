/*
 * Checks that the translation keys the mod uses all have entries in the English language file. The
 * language JSON is read once into a static object when the class loads. Both tests gather keys
 * into a set and pass it to assertAllPresent, which reports, in sorted order, the keys the JSON
 * lacks. One test scans the main Java sources for quoted key literals and item registrations. The
 * other builds keys at run time from enums, tabs, chapters and key lists, because those strings
 * are joined by concatenation and never appear whole in the source.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import za.co.weldedor.neroeconomy.admin.AdminSection;
import za.co.weldedor.neroeconomy.api.CommodityClass;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.StockType;
import za.co.weldedor.neroeconomy.book.BookResult;
import za.co.weldedor.neroeconomy.book.OrderSource;
import za.co.weldedor.neroeconomy.client.demo.DemoPages;
import za.co.weldedor.neroeconomy.client.demo.DemoScript;
import za.co.weldedor.neroeconomy.direct.TradeSession;
import za.co.weldedor.neroeconomy.direct.TradeSwap;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.exchange.BondTerm;
import za.co.weldedor.neroeconomy.exchange.TradeResult;
import za.co.weldedor.neroeconomy.gallery.GalleryLayout;
import za.co.weldedor.neroeconomy.gallery.GallerySamples;
import za.co.weldedor.neroeconomy.handbook.Handbook;
import za.co.weldedor.neroeconomy.hub.AdminPages;
import za.co.weldedor.neroeconomy.hub.AuctionsPages;
import za.co.weldedor.neroeconomy.hub.DataPages;
import za.co.weldedor.neroeconomy.hub.HubPages;
import za.co.weldedor.neroeconomy.hub.HubQuotes;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.hub.InvestPages;
import za.co.weldedor.neroeconomy.hub.JobForm;
import za.co.weldedor.neroeconomy.hub.ShopPages;
import za.co.weldedor.neroeconomy.hub.TradePages;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.FillResult;
import za.co.weldedor.neroeconomy.market.PostResult;
import za.co.weldedor.neroeconomy.market.PurchaseResult;
import za.co.weldedor.neroeconomy.menu.BankTransferRules;
import za.co.weldedor.neroeconomy.obligation.FulfillResult;
import za.co.weldedor.neroeconomy.obligation.JobState;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.offers.OfferResult;
import za.co.weldedor.neroeconomy.rules.RuleResult;
import za.co.weldedor.neroeconomy.rules.RuleStatus;
import za.co.weldedor.neroeconomy.sibling.MilestoneSection;
import za.co.weldedor.neroeconomy.sibling.QuestHooks;

/** Every translation key the mod names has an entry in its language file. */
class LangKeysTest {
    // A string literal made of dotted words with a "neroeconomy" segment, e.g. "gui.neroeconomy.hub.back".
    private static final Pattern KEY =
            Pattern.compile("\"((?:[a-z]+\\.)*[a-zA-Z]+\\.neroeconomy(?:\\.[a-z0-9_]+)*)\"");

    // An item registered by name, block items included, e.g. ITEMS.register("bank_terminal", ...).
    private static final Pattern ITEM = Pattern.compile("ITEMS\\.register\\(\"([a-z_]+)\"");

    /**
     * Filled by the static initializer, so a missing or unparsable language file fails as an
     * initialization error of the class before either test body runs.
     */
    private static final JsonObject LANG = load();

    private static JsonObject load() {
        // The resource path is absolute on the classpath, and getResourceAsStream returns null
        // when it is absent, hence the assertNotNull; try-with-resources closes the stream even if
        // parsing throws.
        try (InputStream in = LangKeysTest.class.getResourceAsStream("/assets/neroeconomy/lang/en_us.json")) {
            assertNotNull(in, "en_us.json is not on the classpath");
            // The file must hold a single top-level object; its property names are the keys, so a
            // key's presence is just LANG.has(key).
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // IOException is checked and load runs from a static field initializer, which cannot
            // throw checked exceptions, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static void assertAllPresent(Set<String> keys) {
        // Copying into a TreeSet leaves the caller's set untouched and sorts the keys that stay
        // after removal.
        Set<String> missing = new TreeSet<>(keys);
        missing.removeIf(LANG::has);
        // Comparing against an empty set, instead of asserting emptiness, makes the failure
        // message print every missing key.
        assertEquals(Set.of(), missing, "keys without an en_us.json entry");
    }

    @Test
    void literalKeysInSourcesHaveText() throws IOException {
        Set<String> keys = new TreeSet<>();
        // The relative path resolves against the process working directory, so the test expects to
        // run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // The matching paths are collected into a list before any file is read; the walk
            // stream itself is closed by the try.
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                // Group 1 excludes the quotes, so the source text "gui.neroeconomy.hub.back" adds
                // gui.neroeconomy.hub.back.
                Matcher m = KEY.matcher(source);
                while (m.find()) keys.add(m.group(1));
                // Each registered item name becomes a key; ITEMS.register("bank_terminal", ...)
                // adds item.neroeconomy.bank_terminal.
                Matcher item = ITEM.matcher(source);
                while (item.find()) keys.add("item.neroeconomy." + item.group(1));
            }
        }
        // KEY also matches package-name strings, since "za.co." fits the leading dotted words and
        // "weldedor" the word before neroeconomy; these are not translation keys and are dropped
        // here.
        keys.removeIf(k -> k.startsWith("za."));
        // Guards against a scan that finds almost nothing, for example from a wrong working
        // directory or a pattern that no longer matches, which would let assertAllPresent pass on
        // an empty set.
        assertTrue(keys.size() > 1000, "too few keys found: " + keys.size());
        assertAllPresent(keys);
    }

    @Test
    void keysBuiltAtRunTimeHaveText() {
        // A list, so duplicates are allowed here; it becomes a sorted set only at the final check.
        List<String> keys = new ArrayList<>();
        for (HubTab tab : HubTab.values()) {
            // Each tab gives its label, tooltip and help keys plus a coming-soon key built as
            // HubPages.COMING_SOON + "." + the tab's id.
            keys.addAll(List.of(tab.key(), tab.tooltipKey(), tab.helpKey(), HubPages.COMING_SOON + "." + tab.id()));
            // One demo step key per index, from 0 up to the number of steps in that tab's script.
            for (int i = 0; i < DemoScript.of(tab).steps().size(); i++) keys.add(DemoScript.stepKey(tab, i));
        }
        for (Handbook.Chapter chapter : Handbook.CHAPTERS_IN_ORDER) {
            keys.addAll(List.of(chapter.nameKey(), chapter.titleKey()));
            // One page key per page index, 0 through pages() - 1.
            for (int p = 0; p < chapter.pages(); p++) keys.add(chapter.pageKey(p));
        }
        // Enum-based keys use the lower-cased constant name, so a hypothetical constant FOO_BAR
        // would give command.neroeconomy.transaction_type.foo_bar.
        for (TransactionType t : TransactionType.values()) keys.add("command.neroeconomy.transaction_type." + low(t));
        for (BudgetKind b : BudgetKind.values()) keys.add("command.neroeconomy.budget." + low(b));
        for (JobType t : JobType.values()) keys.add("command.neroeconomy.job_type." + low(t));
        for (JobForm.Kind k : JobForm.Kind.values()) keys.add("gui.neroeconomy.hub.jobs.kind." + low(k));
        for (OrderSource s : OrderSource.values()) keys.add("command.neroeconomy.order.source." + low(s));
        for (String s : List.of("hand", "vault", "none")) keys.add("gui.neroeconomy.hub.trade.source." + s);
        for (AdminSection.Action a : AdminSection.Action.values()) keys.add(a.key());
        for (String s : AdminPages.SECTIONS) keys.add(AdminPages.SECTION_KEY + s);
        // Every swap result is paired with every trade side, because the key depends on both.
        for (TradeSwap.Result r : TradeSwap.Result.values()) {
            for (TradeSession.Side side : TradeSession.Side.values()) keys.add(r.translationKey(side));
        }
        for (GalleryLayout.Cluster c : GalleryLayout.Cluster.values()) keys.add("command.neroeconomy.gallery.label." + c.shot);
        // Covers the three move values -1, 0 and 1.
        for (int move = -1; move <= 1; move++) keys.add(GallerySamples.moveKey(move));
        for (GallerySamples.LoopPhase phase : GallerySamples.LoopPhase.values()) keys.add(phase.key());
        for (PurchaseResult r : PurchaseResult.values()) keys.add(r.translationKey());
        for (PostResult r : PostResult.values()) keys.add(r.translationKey());
        for (FillResult r : FillResult.values()) keys.add(r.translationKey());
        // The Link texts of these results, less those Link maps to its own shared messages.
        linkKeys(keys, "purchase", PurchaseResult.values());
        linkKeys(keys, "post", PostResult.values());
        linkKeys(keys, "fill", FillResult.values());
        // These enums are read through reflection on a translationKey() method; flatMap turns the
        // arrays into one stream of constants.
        Stream.of(JobState.values(), CancelResult.values(), BookResult.values(), OfferResult.values(),
                        RuleResult.values(), RuleStatus.values(), FulfillResult.values(), TradeResult.values(),
                        EconomyResult.values(), CommodityClass.values(), StockType.values(), BondTerm.values(),
                        TradeSession.CancelReason.values(), BankTransferRules.Check.values(),
                        MilestoneSection.Milestone.values(), QuestHooks.Hook.values())
                .flatMap(Arrays::stream).forEach(e -> keys.add(translationKey(e)));
        // BondTerm has a description key besides the translation key added above.
        for (BondTerm t : BondTerm.values()) keys.add(t.descriptionKey());
        // Fixed key lists that the page and script classes publish.
        for (List<String> list : List.of(HubPages.KEYS, HubQuotes.KEYS, DataPages.KEYS, AdminPages.KEYS,
                TradePages.KEYS, InvestPages.KEYS, ShopPages.KEYS, AuctionsPages.KEYS, DemoPages.KEYS,
                DemoScript.FRAME_KEYS, Handbook.FRAME_KEYS)) {
            keys.addAll(list);
        }
        for (String risk : List.of("steady", "risky", "index", "bond")) keys.add("invest.neroeconomy.risk." + risk + ".short");
        // Deduplicates and sorts the collected keys before the lookup.
        assertAllPresent(new TreeSet<>(keys));
    }

    /**
     * Adds link.neroeconomy.<kind>.<lower-cased name> for each result; with kind "post", a
     * hypothetical constant FOO would give link.neroeconomy.post.foo, while constants named in the
     * shared set are skipped.
     */
    private static void linkKeys(List<String> keys, String kind, Enum<?>[] results) {
        Set<String> shared = Set.of("STALE_REQUEST", "FROZEN", "MARKET_CLOSED", "CREATIVE");
        for (Enum<?> r : results) if (!shared.contains(r.name())) keys.add("link.neroeconomy." + kind + "." + low(r));
    }

    private static String low(Enum<?> e) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, for example the
        // Turkish dotless i.
        return e.name().toLowerCase(Locale.ROOT);
    }

    // Each of these enums names its key through a no-argument translationKey().
    private static String translationKey(Enum<?> e) {
        try {
            // getMethod finds only public methods, and the cast expects a String return; a missing
            // or inaccessible method ends as an IllegalStateException named after the enum class.
            return (String) e.getClass().getMethod("translationKey").invoke(e);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(e.getClass().getName(), ex);
        }
    }
}
