/*
 * Holds the fixed screen rectangles the walk-throughs spotlight and act on, in one holder class
 * per hub tab. Each nested class has a private constructor, so none is instantiated. Every
 * constant is built through `DemoTarget.widget` or `DemoTarget.area`, and the `DemoTarget`
 * constructor rejects a zero or negative width or height. A bad size here therefore throws when
 * that nested class is first initialised, not when the demo draws it. Most rectangles start at x
 * 8, and the full-width areas end at x 248, the right edge most buttons also stop at.
 */
package za.co.weldedor.neroeconomy.client.demo;

/**
 * Every spotlight target the walkthroughs reach for, in one place.
 *
 * <p>{@code widget(...)} rectangles name real fields and buttons in the menus. {@code area(...)}
 * rectangles are plain panel areas.</p>
 */
public final class DemoTargets {

    private DemoTargets() {}

    /**
     * `RECIPIENT` (x 8 to 118), `AMOUNT` (122 to 180) and `PAY` (184 to 248) share the row at y 68
     * with 4-unit gaps, and `CONFIRM` is the strip at y 85 to 95 just below. `PAY`'s click point
     * from `pointX` and `pointY` is (186, 70).
     */
    public static final class Wallet {
        private Wallet() {}

        public static final DemoTarget BALANCE = DemoTarget.area(8, 19, 240, 22);
        public static final DemoTarget COLLECT = DemoTarget.widget(192, 40, 56, 14);
        public static final DemoTarget RECIPIENT = DemoTarget.widget(8, 68, 110, 14);
        public static final DemoTarget AMOUNT = DemoTarget.widget(122, 68, 58, 14);
        public static final DemoTarget PAY = DemoTarget.widget(184, 68, 64, 14);
        public static final DemoTarget CONFIRM = DemoTarget.area(8, 85, 240, 10);
        public static final DemoTarget HISTORY = DemoTarget.area(8, 97, 240, 88);
        public static final DemoTarget LOGGING = DemoTarget.widget(150, 188, 98, 14);
    }

    /**
     * `MODIFIED` (y 60 to 78) is a band inside `LIST` (y 42 to 186), and `OPEN` and `COLLECT`
     * share the row at y 190.
     */
    public static final class Vault {
        private Vault() {}

        /**
         * Same rectangle as `Wallet.BALANCE`.
         */
        public static final DemoTarget USED = DemoTarget.area(8, 19, 240, 22);
        public static final DemoTarget LIST = DemoTarget.area(8, 42, 240, 144);
        public static final DemoTarget MODIFIED = DemoTarget.area(8, 60, 240, 18);
        public static final DemoTarget OPEN = DemoTarget.widget(8, 190, 84, 14);
        public static final DemoTarget COLLECT = DemoTarget.widget(96, 190, 96, 14);
    }

    /**
     * `FIRST_ROW` is the top 20 units of `LIST`. `QUOTE` (x 8 to 68) and `CONFIRM` (x 72 to 148)
     * share y 174, and `QUOTE_LINES` (y 191 to 211) ends exactly where `CONFIRM_LINE` (y 211 to
     * 221) begins.
     */
    public static final class Market {
        private Market() {}

        public static final DemoTarget SEARCH = DemoTarget.widget(8, 20, 118, 14);
        public static final DemoTarget MODES = DemoTarget.area(130, 19, 118, 16);
        public static final DemoTarget LIST = DemoTarget.area(8, 38, 240, 100);
        public static final DemoTarget FIRST_ROW = DemoTarget.area(8, 38, 240, 20);
        public static final DemoTarget QUANTITY = DemoTarget.widget(8, 158, 48, 14);
        public static final DemoTarget QUOTE = DemoTarget.widget(8, 174, 60, 14);
        public static final DemoTarget QUOTE_LINES = DemoTarget.area(8, 191, 240, 20);
        public static final DemoTarget CONFIRM = DemoTarget.widget(72, 174, 76, 14);
        public static final DemoTarget CONFIRM_LINE = DemoTarget.area(8, 211, 240, 10);
    }

    /**
     * `PRIMARY`, `PAUSE_ALL` and `NEW_RULE` share y 174, and `PRIMARY` matches `Market.QUOTE`.
     * `NUMBERS` spans y 68 to 122 and encloses `LIMIT`, `PER_DAY` and `TOTAL`, placed at 18-unit
     * steps (70, 88, 106). `FORM_CONFIRM` starts 5 units below the bottom of `CREATE`.
     */
    public static final class Orders {
        private Orders() {}

        public static final DemoTarget LIST = DemoTarget.area(8, 32, 240, 120);
        public static final DemoTarget PRIMARY = DemoTarget.widget(8, 174, 60, 14);
        public static final DemoTarget CONFIRM_LINE = DemoTarget.area(8, 191, 240, 22);
        public static final DemoTarget PAUSE_ALL = DemoTarget.widget(136, 174, 56, 14);
        public static final DemoTarget NEW_RULE = DemoTarget.widget(196, 174, 52, 14);
        public static final DemoTarget TARGET = DemoTarget.widget(8, 38, 180, 14);
        public static final DemoTarget LIMIT = DemoTarget.widget(120, 70, 80, 14);
        public static final DemoTarget PER_DAY = DemoTarget.widget(120, 88, 80, 14);
        public static final DemoTarget TOTAL = DemoTarget.widget(120, 106, 80, 14);
        public static final DemoTarget NUMBERS = DemoTarget.area(8, 68, 240, 54);
        public static final DemoTarget CREATE = DemoTarget.widget(8, 126, 80, 14);
        public static final DemoTarget FORM_CONFIRM = DemoTarget.area(8, 145, 240, 22);
    }

    /**
     * `CONFIRM_AREA` (y 189 to 217) contains the `CONFIRM` button (y 202 to 216). `CREDITS` and
     * `QUOTE` share y 118, with `QUOTE_LINES` starting at 137.
     */
    public static final class Invest {
        private Invest() {}

        public static final DemoTarget PRACTICE = DemoTarget.widget(110, 20, 70, 14);
        /** The visible watchlist rows. */
        public static final DemoTarget LIST = DemoTarget.area(8, 50, 240, 96);
        public static final DemoTarget CHART = DemoTarget.area(8, 168, 240, 38);
        public static final DemoTarget HOW_MUCH = DemoTarget.widget(184, 150, 64, 14);
        public static final DemoTarget CREDITS = DemoTarget.widget(8, 118, 70, 14);
        public static final DemoTarget QUOTE = DemoTarget.widget(82, 118, 96, 14);
        public static final DemoTarget QUOTE_LINES = DemoTarget.area(8, 137, 240, 20);
        public static final DemoTarget WEEK = DemoTarget.area(8, 160, 240, 28);
        public static final DemoTarget CONFIRM = DemoTarget.widget(8, 202, 120, 14);
        public static final DemoTarget CONFIRM_AREA = DemoTarget.area(8, 189, 240, 28);
    }

    /**
     * `TERMS` (y 157 to 191) encloses `RECIPIENT` and `GIVE_COUNT` at y 158 and `ASK_CREDITS` at y
     * 176. `SEND_CONFIRM` (y 193 to 221) encloses `SEND`, and `NEARBY` shares `LIST`'s origin but
     * is 8 units shorter.
     */
    public static final class Trade {
        private Trade() {}

        public static final DemoTarget SUBTABS = DemoTarget.area(8, 19, 240, 16);
        public static final DemoTarget LIST = DemoTarget.area(8, 52, 240, 120);
        public static final DemoTarget ACCEPT = DemoTarget.widget(150, 176, 48, 14);
        public static final DemoTarget CONFIRM_LINES = DemoTarget.area(8, 195, 240, 22);
        public static final DemoTarget SOURCE = DemoTarget.widget(150, 140, 98, 14);
        public static final DemoTarget RECIPIENT = DemoTarget.widget(8, 158, 70, 14);
        public static final DemoTarget GIVE_COUNT = DemoTarget.widget(82, 158, 36, 14);
        public static final DemoTarget ASK_CREDITS = DemoTarget.widget(166, 176, 82, 14);
        public static final DemoTarget TERMS = DemoTarget.area(8, 157, 240, 34);
        public static final DemoTarget SEND = DemoTarget.widget(8, 194, 80, 14);
        public static final DemoTarget SEND_CONFIRM = DemoTarget.area(8, 193, 240, 28);
        public static final DemoTarget NEARBY = DemoTarget.area(8, 52, 240, 112);
    }

    /**
     * `AMOUNTS` (x 8 to 148, y 85 to 101) encloses `QUANTITY` and `PAYOUT`, and `WHAT` (y 67 to
     * 83) encloses `FROM_HAND`. `CONFIRM` stops at x 146, before `ACTION`'s left edge at 150.
     */
    public static final class Jobs {
        private Jobs() {}

        public static final DemoTarget SUBTABS = DemoTarget.area(8, 19, 240, 16);
        public static final DemoTarget LIST = DemoTarget.area(8, 50, 240, 120);
        public static final DemoTarget ACTION = DemoTarget.widget(150, 174, 98, 14);
        public static final DemoTarget CONFIRM = DemoTarget.area(8, 193, 138, 22);
        public static final DemoTarget KIND = DemoTarget.widget(8, 50, 110, 14);
        public static final DemoTarget WHAT = DemoTarget.area(8, 67, 240, 16);
        public static final DemoTarget FROM_HAND = DemoTarget.widget(162, 68, 86, 14);
        public static final DemoTarget QUANTITY = DemoTarget.widget(8, 86, 50, 14);
        public static final DemoTarget PAYOUT = DemoTarget.widget(62, 86, 80, 14);
        public static final DemoTarget AMOUNTS = DemoTarget.area(8, 85, 140, 16);
        public static final DemoTarget POST = DemoTarget.widget(8, 194, 80, 14);
    }

    /**
     * `FORM` (x 8 to 178) spans `QUANTITY`, `MINIMUM` and `MINUTES`, which run 8 to 48, 52 to 122
     * and 126 to 176 on y 68. `CREATE` matches `Jobs.POST` and `Trade.SEND`.
     */
    public static final class Auctions {
        private Auctions() {}

        public static final DemoTarget SUBTABS = DemoTarget.area(8, 19, 240, 16);
        public static final DemoTarget LIST = DemoTarget.area(8, 50, 240, 120);
        public static final DemoTarget AMOUNT = DemoTarget.widget(92, 174, 54, 14);
        public static final DemoTarget BID = DemoTarget.widget(150, 174, 46, 14);
        public static final DemoTarget CONFIRM = DemoTarget.area(8, 193, 240, 22);
        public static final DemoTarget HAND = DemoTarget.area(8, 47, 240, 18);
        public static final DemoTarget FORM = DemoTarget.area(8, 67, 170, 16);
        public static final DemoTarget QUANTITY = DemoTarget.widget(8, 68, 40, 14);
        public static final DemoTarget MINIMUM = DemoTarget.widget(52, 68, 70, 14);
        public static final DemoTarget MINUTES = DemoTarget.widget(126, 68, 50, 14);
        public static final DemoTarget FEE = DemoTarget.area(8, 89, 240, 22);
        public static final DemoTarget CREATE = DemoTarget.widget(8, 194, 80, 14);
    }

    /**
     * `IDLE_ROW` (y 64 to 84) is the second 20-unit band of `LIST` (y 44 to 164). `PRICE` and
     * `SET_PRICE` share y 168, and `OPEN` ends at y 200, above the `CONFIRM` strip that starts at
     * 203.
     */
    public static final class Shop {

        private Shop() {}

        public static final DemoTarget SUMMARY = DemoTarget.area(8, 20, 240, 20);
        public static final DemoTarget LIST = DemoTarget.area(8, 44, 240, 120);
        public static final DemoTarget IDLE_ROW = DemoTarget.area(8, 64, 240, 20);
        public static final DemoTarget PRICE = DemoTarget.widget(92, 168, 54, 14);
        public static final DemoTarget SET_PRICE = DemoTarget.widget(150, 168, 98, 14);
        public static final DemoTarget CONFIRM = DemoTarget.area(8, 203, 240, 18);
        public static final DemoTarget OPEN = DemoTarget.widget(150, 186, 98, 14);
    }
}
