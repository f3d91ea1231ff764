/*
 * Holds a fixed, ordered catalogue of handbook chapters and resolves each page to a translation
 * key and the hub tab it demonstrates. A chapter's pages are its demo tabs first, then its notes,
 * so one page index covers both lists. Each note carries a gate identifier, and visible() drops
 * notes whose gate the caller's predicate rejects. The static lookups clamp chapter and page
 * indices so that out-of-range requests land on the nearest valid entry.
 */
package za.co.weldedor.neroeconomy.handbook;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.hub.HubTab;

/**
 * The Trader's Handbook: chapters whose pages each point at a hub tab.
 *
 * Every chapter opens with its demo pages, followed by any notes that are
 * currently unlocked.
 */
public final class Handbook {
    public static final int MIN_PAGES = 2;
    public static final int MAX_PAGES = 5;

    public static final String TITLE = "gui.neroeconomy.handbook.title";
    public static final String PAGE = "gui.neroeconomy.handbook.page";
    public static final String PREVIOUS = "gui.neroeconomy.handbook.previous";
    public static final String NEXT = "gui.neroeconomy.handbook.next";
    public static final String DEMO = "gui.neroeconomy.handbook.demo";
    /**
     * Lists the chapter-independent screen keys, including the tooltip variant formed by appending
     * ".tooltip" to the previous, next and demo keys.
     */
    public static final List<String> FRAME_KEYS = List.of(
        TITLE,
        PAGE,
        PREVIOUS,
        PREVIOUS + ".tooltip",
        NEXT,
        NEXT + ".tooltip",
        DEMO,
        DEMO + ".tooltip");
    private static final String CHAPTER = "gui.neroeconomy.handbook.chapter.";
    private static final String NOTE = "gui.neroeconomy.handbook.note.";

    private Handbook() {}

    /** A note page shown only while its gate is open, with the tab it demonstrates. */
    public record Note(String id, Identifier gate, HubTab demo) {
        public String pageKey() {
            return NOTE + id;
        }
    }

    /** A chapter: its demo pages first, then its notes. */
    public record Chapter(String id, List<HubTab> demos, List<Note> notes) {
        /**
         * List.copyOf makes both lists unmodifiable, and it rejects a null list or null element
         * with an exception.
         */
        public Chapter {
            demos = List.copyOf(demos);
            notes = List.copyOf(notes);
        }

        public int pages() {
            return demos.size() + notes.size();
        }

        public String nameKey() {
            return CHAPTER + id;
        }

        public String titleKey() {
            return CHAPTER + id + ".title";
        }

        public String pageKey(int page) {
            // Demo keys are numbered from 1 while indices start at 0. For example, "market" has 3
            // demos and 1 note: page 2 gives "gui.neroeconomy.handbook.chapter.market.3", and page
            // 3 gives the note key "gui.neroeconomy.handbook.note.reading_the_book". Indices past
            // pages()-1 throw, so clamp first.
            return page < demos.size() ? CHAPTER + id + "." + (page + 1) : notes.get(page - demos.size()).pageKey();
        }

        public HubTab demo(int page) {
            return page < demos.size() ? demos.get(page) : notes.get(page - demos.size()).demo();
        }

        /** Drops the notes whose gate is not open. */
        public Chapter visible(Predicate<Identifier> open) {
            // A chapter without notes has nothing to filter, so the same instance is reused.
            if (notes.isEmpty()) return this;
            return new Chapter(id, demos, notes.stream().filter(note -> open.test(note.gate())).toList());
        }
    }

    private static Note note(String id, HubTab demo) {
        // The gate is the identifier "neroeconomy:handbook/<id>", which visible() tests against.
        return new Note(id, Identifier.fromNamespaceAndPath("neroeconomy", "handbook/" + id), demo);
    }

    private static Chapter chapter(String id, HubTab... demos) {
        return new Chapter(id, List.of(demos), List.of());
    }

    /**
     * The note always goes after the demos, so it is the chapter's last page.
     */
    private static Chapter chapter(String id, Note note, HubTab... demos) {
        return new Chapter(id, List.of(demos), List.of(note));
    }

    public static final Note READING_THE_BOOK = note("reading_the_book", HubTab.ORDERS);
    public static final Note STALL_PRICING = note("stall_pricing", HubTab.SHOP);
    public static final Note CONTRACT_TIMING = note("contract_timing", HubTab.JOBS);
    public static final Note HOUSE_CYCLES = note("house_cycles", HubTab.MARKET);

    public static final List<Note> NOTES_IN_ORDER = List.of(
        READING_THE_BOOK,
        STALL_PRICING,
        CONTRACT_TIMING,
        HOUSE_CYCLES);
    public static final List<Chapter> CHAPTERS_IN_ORDER = List.of(
        chapter("credits", HubTab.WALLET, HubTab.WALLET, HubTab.WALLET, HubTab.WALLET),
        chapter("vault", HubTab.VAULT, HubTab.VAULT, HubTab.VAULT),
        chapter("market", READING_THE_BOOK, HubTab.MARKET, HubTab.MARKET, HubTab.MARKET),
        chapter("orders", HubTab.MARKET, HubTab.ORDERS, HubTab.ORDERS),
        chapter("shops", STALL_PRICING, HubTab.SHOP, HubTab.SHOP, HubTab.SHOP),
        chapter("trading", HubTab.TRADE, HubTab.TRADE, HubTab.TRADE, HubTab.TRADE),
        chapter("auto_trade", HubTab.ORDERS, HubTab.ORDERS, HubTab.ORDERS),
        chapter("investing", HubTab.INVEST, HubTab.INVEST, HubTab.INVEST, HubTab.INVEST, HubTab.INVEST),
        chapter("houses", HOUSE_CYCLES, HubTab.MARKET, HubTab.MARKET, HubTab.MARKET),
        chapter("jobs", CONTRACT_TIMING, HubTab.JOBS, HubTab.JOBS, HubTab.AUCTIONS, HubTab.AUCTIONS),
        chapter("fair_play", HubTab.MARKET, HubTab.ORDERS, HubTab.MARKET),
        chapter("data", HubTab.WALLET, HubTab.WALLET, HubTab.WALLET, HubTab.WALLET)
    );

    public static Chapter chapter(int index) {
        // Clamps into 0..size-1, so -3 yields the first chapter ("credits") and 99 yields the last
        // ("data").
        return CHAPTERS_IN_ORDER.get(Math.max(0, Math.min(index, CHAPTERS_IN_ORDER.size() - 1)));
    }

    /** Keep a requested page inside the selected chapter. */
    public static int clampPage(int chapterIndex, int requestedPage) {
        // This clamps against the full chapter, so gated notes still count as pages. To clamp
        // against only what the player sees, pass a chapter from visible() to the other overload.
        return clampPage(chapter(chapterIndex), requestedPage);
    }

    public static int clampPage(Chapter chapter, int requestedPage) {
        // For example, "market" filtered to no notes has 3 pages, so a request for page 5 gives 2.
        // A chapter with zero pages would clamp to 0.
        return Math.max(0, Math.min(requestedPage, chapter.pages() - 1));
    }
}
