/*
 * Builds the scripted walk-through for each hub tab. `of` picks one builder per tab, and each
 * builder pairs the demo pages to show with an ordered list of `DemoStep` beats. Each beat
 * spotlights a `DemoTargets` rectangle and then runs its typing, pressing and clicking actions.
 * Beats made with `at` stay on the current page, while beats made with `on` first switch to the
 * numbered page. `with` produces a changed copy of a demo page, and the vault script uses it to
 * set one number before the walk-through starts.
 */
package za.co.weldedor.neroeconomy.client.demo;

import static za.co.weldedor.neroeconomy.client.demo.DemoAction.click;
import static za.co.weldedor.neroeconomy.client.demo.DemoAction.press;
import static za.co.weldedor.neroeconomy.client.demo.DemoAction.type;
import static za.co.weldedor.neroeconomy.client.demo.DemoAction.typeText;
import static za.co.weldedor.neroeconomy.client.demo.DemoStep.at;
import static za.co.weldedor.neroeconomy.client.demo.DemoStep.on;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;

/** The fixed walk-through for each tab. */
final class DemoScripts {

    private DemoScripts() {}

    /**
     * Builds a fresh script on every call. The switch expression has no default branch, so adding
     * a `HubTab` constant without a case here stops compilation instead of failing at run time.
     */
    static DemoScript of(HubTab tab) {
        return switch (tab) {
            case WALLET -> wallet();
            case VAULT -> vault();
            case MARKET -> market();
            case ORDERS -> orders();
            case INVEST -> invest();
            case TRADE -> trade();
            case JOBS -> jobs();
            case AUCTIONS -> auctions();
            case SHOP -> shop();
            case ADMIN -> admin();
        };
    }

    /**
     * Shared wrapper for the tabs whose last constructor argument is an empty list; `trade` builds
     * its script directly because it fills that slot with `DemoPages.NAMES`. `List.of` copies the
     * varargs into an unmodifiable list and rejects a null step.
     */
    private static DemoScript script(HubTab tab, List<HubPage> pages, DemoStep... steps) {
        return new DemoScript(tab, pages, List.of(steps), List.of());
    }

    /** A copy of {@code page} with one number set. */
    static HubPage with(HubPage page, String key, long value) {
        // `LinkedHashMap` keeps the page's key order. `put` replaces an existing key's value in
        // place or appends a new key at the end, and the source page's map is left untouched.
        Map<String, Long> numbers = new LinkedHashMap<>(page.numbers());
        numbers.put(key, value);
        // Rows go into a new list, but keys and series are passed as the same references, so the
        // copy shares them with the original page.
        return new HubPage(page.containerId(), page.revision(), page.tab(), page.page(), page.pageCount(),
                new ArrayList<>(page.rows()), numbers, page.keys(), page.series());
    }

    private static DemoScript wallet() {
        // Recipient and amount are typed before `PAY` is pressed. That press happens while the
        // spotlight sits on the `CONFIRM` strip below the buttons.
        return script(HubTab.WALLET, List.of(DemoPages.wallet()),
                at(DemoTargets.Wallet.BALANCE),
                at(DemoTargets.Wallet.COLLECT),
                at(DemoTargets.Wallet.RECIPIENT,
                        typeText(DemoTargets.Wallet.RECIPIENT, "gui.neroeconomy.hub.demo.name.a")),
                at(DemoTargets.Wallet.AMOUNT, type(DemoTargets.Wallet.AMOUNT, "25")),
                at(DemoTargets.Wallet.CONFIRM, press(DemoTargets.Wallet.PAY)),
                at(DemoTargets.Wallet.HISTORY),
                at(DemoTargets.Wallet.LOGGING));
    }

    private static DemoScript vault() {
        // The vault page is shown as if the player stands at a bank.
        return script(HubTab.VAULT, List.of(with(DemoPages.vault(), "at_bank", 1L)),
                at(DemoTargets.Vault.USED),
                at(DemoTargets.Vault.LIST),
                at(DemoTargets.Vault.MODIFIED),
                at(DemoTargets.Vault.OPEN),
                at(DemoTargets.Vault.COLLECT));
    }

    private static DemoScript market() {
        // (20, 42) lies inside `FIRST_ROW` (x 8 to 248, y 38 to 58), the top band of `LIST`, so
        // the row is clicked after page 1 shows the list. `QUOTE` is pressed as page 2 spotlights
        // the quote lines, and `CONFIRM` is pressed only in the next beat.
        return script(HubTab.MARKET, DemoPages.market(),
                at(DemoTargets.Market.SEARCH,
                        typeText(DemoTargets.Market.SEARCH, "gui.neroeconomy.hub.demo.search")),
                on(1, DemoTargets.Market.LIST),
                at(DemoTargets.Market.FIRST_ROW, click(20, 42)),
                at(DemoTargets.Market.QUANTITY, type(DemoTargets.Market.QUANTITY, "16")),
                at(DemoTargets.Market.QUOTE),
                on(2, DemoTargets.Market.QUOTE_LINES, press(DemoTargets.Market.QUOTE)),
                at(DemoTargets.Market.CONFIRM_LINE, press(DemoTargets.Market.CONFIRM)),
                at(DemoTargets.Market.MODES));
    }

    private static DemoScript orders() {
        // (20, 36) falls at the top of `LIST` (y 32 to 152), and (20, 96) also lands in `LIST`
        // rather than on the spotlighted `PAUSE_ALL` button. In the `TARGET` beat, `NEW_RULE` is
        // listed before the typing.
        return script(HubTab.ORDERS, List.of(DemoPages.orders()),
                at(DemoTargets.Orders.LIST),
                at(DemoTargets.Orders.PRIMARY, click(20, 36)),
                at(DemoTargets.Orders.CONFIRM_LINE, press(DemoTargets.Orders.PRIMARY)),
                at(DemoTargets.Orders.PAUSE_ALL, click(20, 96)),
                at(DemoTargets.Orders.NEW_RULE),
                at(DemoTargets.Orders.TARGET, press(DemoTargets.Orders.NEW_RULE),
                        typeText(DemoTargets.Orders.TARGET, "gui.neroeconomy.hub.demo.rule_item")),
                at(DemoTargets.Orders.NUMBERS,
                        type(DemoTargets.Orders.LIMIT, "4"),
                        type(DemoTargets.Orders.PER_DAY, "32"),
                        type(DemoTargets.Orders.TOTAL, "320")),
                at(DemoTargets.Orders.FORM_CONFIRM, press(DemoTargets.Orders.CREATE)));
    }

    private static DemoScript invest() {
        // Page 1 shows `CHART` while (20, 52) clicks inside `LIST` (y 50 to 146). `HOW_MUCH` is
        // pressed before `CREDITS` is typed, page 2 shows the quote lines and page 3 closes on
        // `PRACTICE`.
        return script(HubTab.INVEST, DemoPages.invest(),
                at(DemoTargets.Invest.LIST),
                on(1, DemoTargets.Invest.CHART, click(20, 52)),
                at(DemoTargets.Invest.HOW_MUCH),
                at(DemoTargets.Invest.CREDITS, press(DemoTargets.Invest.HOW_MUCH),
                        type(DemoTargets.Invest.CREDITS, "100")),
                on(2, DemoTargets.Invest.QUOTE_LINES, press(DemoTargets.Invest.QUOTE)),
                at(DemoTargets.Invest.WEEK),
                at(DemoTargets.Invest.CONFIRM_AREA, press(DemoTargets.Invest.CONFIRM)),
                on(3, DemoTargets.Invest.PRACTICE));
    }

    private static DemoScript trade() {
        // Calls the `DemoScript` constructor directly so the fourth argument is `DemoPages.NAMES`
        // instead of the empty list `script` supplies. Both (20, 56) and (20, 54) fall inside
        // `LIST` and `NEARBY`, which start at y 52.
        return new DemoScript(HubTab.TRADE, DemoPages.trade(), List.of(
                at(DemoTargets.Trade.SUBTABS),
                at(DemoTargets.Trade.LIST),
                at(DemoTargets.Trade.CONFIRM_LINES, click(20, 56), press(DemoTargets.Trade.ACCEPT)),
                on(1, DemoTargets.Trade.RECIPIENT,
                        typeText(DemoTargets.Trade.RECIPIENT, "gui.neroeconomy.hub.demo.name.b")),
                at(DemoTargets.Trade.SOURCE, press(DemoTargets.Trade.SOURCE), click(20, 54)),
                at(DemoTargets.Trade.TERMS, type(DemoTargets.Trade.GIVE_COUNT, "32"),
                        type(DemoTargets.Trade.ASK_CREDITS, "40")),
                at(DemoTargets.Trade.SEND_CONFIRM, press(DemoTargets.Trade.SEND)),
                on(2, DemoTargets.Trade.NEARBY, click(20, 54))), DemoPages.NAMES);
    }

    private static DemoScript jobs() {
        // (20, 54) lands in `LIST` (y 50 to 170). `ACTION` is pressed as the beat flips to page 1,
        // and page 2 stays shown for every beat after `KIND`.
        return script(HubTab.JOBS, DemoPages.jobs(),
                at(DemoTargets.Jobs.SUBTABS),
                at(DemoTargets.Jobs.LIST),
                at(DemoTargets.Jobs.ACTION, click(20, 54)),
                on(1, DemoTargets.Jobs.CONFIRM, press(DemoTargets.Jobs.ACTION)),
                on(2, DemoTargets.Jobs.KIND),
                at(DemoTargets.Jobs.WHAT, press(DemoTargets.Jobs.FROM_HAND)),
                at(DemoTargets.Jobs.AMOUNTS, type(DemoTargets.Jobs.QUANTITY, "5"),
                        type(DemoTargets.Jobs.PAYOUT, "250")),
                at(DemoTargets.Jobs.POST, press(DemoTargets.Jobs.POST)));
    }

    private static DemoScript auctions() {
        // The bid beat clicks (20, 54) in `LIST` and types 315 into `AMOUNT` before the next beat
        // presses `BID`.
        return script(HubTab.AUCTIONS, DemoPages.auctions(),
                at(DemoTargets.Auctions.SUBTABS),
                at(DemoTargets.Auctions.LIST),
                at(DemoTargets.Auctions.AMOUNT, click(20, 54), type(DemoTargets.Auctions.AMOUNT, "315")),
                at(DemoTargets.Auctions.CONFIRM, press(DemoTargets.Auctions.BID)),
                on(1, DemoTargets.Auctions.HAND),
                at(DemoTargets.Auctions.FORM, type(DemoTargets.Auctions.QUANTITY, "5"),
                        type(DemoTargets.Auctions.MINIMUM, "100"),
                        type(DemoTargets.Auctions.MINUTES, "60")),
                at(DemoTargets.Auctions.FEE),
                at(DemoTargets.Auctions.CREATE, press(DemoTargets.Auctions.CREATE)));
    }

    private static DemoScript shop() {
        // (20, 48) lands in `LIST` (y 44 to 164) above `IDLE_ROW`, which begins at y 64. The price
        // 4 is typed before `SET_PRICE` is pressed under the `CONFIRM` spotlight.
        return script(HubTab.SHOP, List.of(DemoPages.shop()),
                at(DemoTargets.Shop.SUMMARY),
                at(DemoTargets.Shop.LIST),
                at(DemoTargets.Shop.IDLE_ROW),
                at(DemoTargets.Shop.PRICE, click(20, 48), type(DemoTargets.Shop.PRICE, "4")),
                at(DemoTargets.Shop.CONFIRM, press(DemoTargets.Shop.SET_PRICE)),
                at(DemoTargets.Shop.OPEN));
    }

    private static DemoScript admin() {
        // No pages and four text-only beats, each with a null target and no actions.
        return script(HubTab.ADMIN, List.of(),
                DemoStep.text(), DemoStep.text(), DemoStep.text(), DemoStep.text());
    }
}
