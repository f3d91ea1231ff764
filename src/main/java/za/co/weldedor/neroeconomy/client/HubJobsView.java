/*
 * Runs the Jobs tab of the economy hub: a strip of five scope tabs, a paged job list with one
 * contextual action per row, and a form for filing a new job. The active scope is not kept
 * locally; it is read from the page's "view" header, so a tab press only sends a JOBS_VIEW intent
 * and waits for the next page. When that page arrives in accept, a changed view resets selection,
 * arming and layout and rebuilds the widgets. init builds either the list controls or the form for
 * the current kind, and tick recomputes button state and labels from the selection and the form.
 * Two-press actions key their arming on strings, so post, act, tick and draw must all build the
 * same string for the same action.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.JobForm;
import za.co.weldedor.neroeconomy.hub.JobsPages;

/**
 * The Jobs tab: four job boards and the post form.
 */
final class HubJobsView extends HubTabView {

    /**
     * Form kind chosen by the cycle button. It persists across rebuilds, so init can recreate the
     * matching target label and helper button.
     */
    private JobForm.Kind kind = JobForm.Kind.CONTRACT;
    /**
     * Delivery destination toggle: false means the player's current spot ("here"), true means
     * typed coordinates plus a picked dimension.
     */
    private boolean elsewhere;
    /**
     * Unbounded counter bumped by the dimension button. dimension() wraps it with floorMod, so it
     * never goes out of range even if the dimension list changes size.
     */
    private int dimensionIndex;
    /**
     * Starts at -1 so the first nextCreature press lands on index 0, since floorMod(0, n) is 0.
     */
    private int entityIndex = -1;
    /**
     * Each box is handed back to screen.box on every init, so the last box is reused when the form
     * is rebuilt.
     */
    private EditBox target;
    private EditBox quantity;
    private EditBox payout;
    private EditBox x;
    private EditBox y;
    private EditBox z;
    /**
     * primary and release exist only in list views, and post exists only in the POST view; tick
     * uses their null checks to tell which set of widgets is built.
     */
    private Button primary;
    private Button release;
    private Button post;

    /**
     * The list starts at (8, 50) and is 240 px wide with 20 px rows; layout then sets how many
     * rows show for the current view.
     */
    HubJobsView(EconomyHubScreen hub, HubIntents intents, HubPage page) {
        super(hub, intents, page);
        this.listX = 8;
        this.listY = 50;
        this.listW = 240;
        this.rowH = 20;
        layout();
    }

    /**
     * The server picks the scope: the view is decoded from the ordinal in the "view" header.
     */
    private HubAction.JobsView view() {
        return HubAction.JobsView.byOrdinal(header("view"));
    }

    private void layout() {
        // The filing form shows no list, so it gets zero rows; each board shows six 20 px rows,
        // ending at y 170 above the page buttons at 174.
        visibleRows = view() == HubAction.JobsView.POST ? 0 : 6;
    }

    @Override
    void accept(HubPage page) {
        // The old view and bounty flag must be read before super.accept replaces the page, or the
        // comparison would see only the new values.
        HubAction.JobsView was = view();
        boolean bounties = header("player_bounties") == 1;
        super.accept(page);
        if (was != view() || bounties != (header("player_bounties") == 1)) {
            // The sections render different rows: the row an old view pointed at is
            // no longer that job. A view change always starts fresh.
            selected = null;
            // A pending confirmation referred to the old rows or form, so it is dropped before
            // rebuilding.
            disarm();
            layout();
            screen.rebuild();
        }
    }

    /** The five scopes - four boards and the filing form - as tabs of their own. */
    private void tab(HubAction.JobsView view, String key, int x, int width) {
        // Tabs sit at y 20 and are 14 px tall. Pressing one only asks the server for that view,
        // passing its ordinal as the number argument.
        Button button = screen.button(Component.translatable(key),
                key + ".tooltip", x, 20, width, 14,
                () -> intents.send(HubAction.JOBS_VIEW, null, view.ordinal(), 0, ""));
        // The current tab is disabled, which marks it as selected and stops it from re-requesting
        // the same view.
        button.active = view() != view;
    }

    @Override
    void init() {
        // Layout is redone here too, because init runs on every rebuild and the view may have
        // changed since the last layout.
        layout();
        tab(HubAction.JobsView.CONTRACTS, "gui.neroeconomy.hub.jobs.contracts", 8, 56);
        tab(HubAction.JobsView.DELIVERIES, "gui.neroeconomy.hub.jobs.deliveries", 66, 58);
        tab(HubAction.JobsView.BOUNTIES, "gui.neroeconomy.hub.jobs.bounties", 126, 52);
        tab(HubAction.JobsView.MINE, "gui.neroeconomy.hub.jobs.mine", 180, 32);
        tab(HubAction.JobsView.POST, "gui.neroeconomy.hub.jobs.post", 214, 34);
        // These are cleared first so tick never updates buttons left over from a previous build of
        // the other mode.
        primary = null;
        release = null;
        post = null;
        if (view() != HubAction.JobsView.POST) {
            pageButtons(8, 174);
            // Built with an empty label; tick fills in the text for the selected row's action.
            primary = screen.button(Component.empty(),
                    "gui.neroeconomy.hub.jobs.action.tooltip", 150, 174, 98, 14, this::act);
            release = screen.button(Component.translatable("gui.neroeconomy.hub.jobs.release"),
                    "gui.neroeconomy.hub.jobs.release.tooltip", 150, 192, 98, 14, () -> {
                        // With no selection the press does nothing.
                        HubPage.Row row = selectedRow();
                        if (row != null) {
                            intents.send(HubAction.JOB_RELEASE, row.id(), 0, 0, "");
                        }
                    });
            // List views stop here, so none of the form widgets below are created.
            return;
        }

        // Player bounties switched off by the server fall back to Bounty.
        if (kind == JobForm.Kind.PLAYER_BOUNTY && header("player_bounties") != 1) {
            kind = JobForm.Kind.BOUNTY;
        }
        screen.button(Component.translatable("gui.neroeconomy.hub.jobs.kind."
                        + kind.name().toLowerCase(Locale.ROOT)),
                "gui.neroeconomy.hub.jobs.kind.tooltip", 8, 50, 110, 14, () -> {
                    JobForm.Kind[] all = JobForm.Kind.values();
                    // Steps to the next kind in declaration order and wraps from the last kind
                    // back to the first.
                    JobForm.Kind next = all[(kind.ordinal() + 1) % all.length];
                    if (next == JobForm.Kind.PLAYER_BOUNTY && header("player_bounties") != 1) {
                        next = all[0];                      // server-gated
                    }
                    kind = next;
                    if (target != null) {
                        target.setValue("");                // the old kind's target no longer fits
                    }
                    // The form just changed, so any armed post string can no longer match.
                    disarm();
                    screen.rebuild();
                });
        // The label key follows the kind, and the box length is capped at JobForm.MAX_TARGET.
        target = screen.box(target, targetKey(), 8, 68, 150, JobForm.MAX_TARGET);
        // Only item kinds get "from hand" and only Bounty gets the creature cycler; a player
        // bounty target is typed by hand.
        if (kind == JobForm.Kind.CONTRACT || kind == JobForm.Kind.DELIVERY) {
            screen.button(Component.translatable("gui.neroeconomy.hub.jobs.from_hand"),
                    "gui.neroeconomy.hub.jobs.from_hand.tooltip", 162, 68, 86, 14, this::fromHand);
        } else if (kind == JobForm.Kind.BOUNTY) {
            screen.button(Component.translatable("gui.neroeconomy.hub.jobs.next_creature"),
                    "gui.neroeconomy.hub.jobs.next_creature.tooltip", 162, 68, 86, 14,
                    this::nextCreature);
        }
        // Quantity takes at most 4 characters and payout at most 13.
        quantity = screen.box(quantity, "gui.neroeconomy.hub.jobs.quantity", 8, 86, 50, 4);
        payout = screen.box(payout, "gui.neroeconomy.hub.jobs.payout", 62, 86, 80, 13);
        if (kind == JobForm.Kind.DELIVERY) {
            screen.button(Component.translatable(elsewhere ? "gui.neroeconomy.hub.jobs.elsewhere"
                            : "gui.neroeconomy.hub.jobs.here"),
                    "gui.neroeconomy.hub.jobs.where.tooltip", 8, 104, 100, 14, () -> {
                        elsewhere = !elsewhere;
                        disarm();
                        screen.rebuild();
                    });
            if (elsewhere) {
                // The x and z boxes allow 9 characters and y allows 5.
                this.x = screen.box(this.x, "gui.neroeconomy.hub.jobs.x", 112, 104, 44, 9);
                this.y = screen.box(this.y, "gui.neroeconomy.hub.jobs.y", 160, 104, 34, 5);
                this.z = screen.box(this.z, "gui.neroeconomy.hub.jobs.z", 198, 104, 50, 9);
                // The button's own label is the currently selected dimension id.
                screen.button(Component.literal(dimension()),
                        "gui.neroeconomy.hub.jobs.dimension.tooltip", 8, 122, 150, 14, () -> {
                            // Growth is unbounded on purpose; dimension() reduces the index modulo
                            // the list size.
                            dimensionIndex++;
                            disarm();
                            screen.rebuild();
                        });
            }
        }
        post = screen.button(Component.empty(),
                "gui.neroeconomy.hub.jobs.post_button.tooltip", 8, 194, 80, 14, this::post);
    }

    /**
     * The default branch covers the player-bounty kind, whose target is a player.
     */
    private String targetKey() {
        return switch (kind) {
            case CONTRACT, DELIVERY -> "gui.neroeconomy.hub.jobs.target_item";
            case BOUNTY -> "gui.neroeconomy.hub.jobs.target_entity";
            default -> "gui.neroeconomy.hub.jobs.target_player";
        };
    }

    /** Every dimension this client knows, sorted - the picker cycles through them. */
    private static List<String> dimensions() {
        // Rebuilt on every call from the connection's level keys. Sorting keeps the cycle order
        // stable while the set is unchanged.
        List<String> out = new ArrayList<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            for (ResourceKey<Level> level : connection.levels()) {
                out.add(level.identifier().toString());
            }
        }
        out.sort(String::compareTo);
        // The fallback covers having no connection or no levels, so dimension() never takes a
        // modulus by zero.
        if (out.isEmpty()) {
            out.add("minecraft:overworld");
        }
        return out;
    }

    private String dimension() {
        List<String> all = dimensions();
        // floorMod maps any index into range: with 3 dimensions, index 4 gives 1 and index -1
        // gives 2.
        return all.get(Math.floorMod(dimensionIndex, all.size()));
    }

    /** The held item becomes the target. */
    private void fromHand() {
        if (target == null) {
            return;
        }
        // An empty hand leaves the target text as it was.
        ItemStack held = held();
        if (!held.isEmpty()) {
            target.setValue(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
        }
    }

    /** Cycles through every registered creature, skipping the player and misc entities. */
    private void nextCreature() {
        // The list is rebuilt and sorted on each press, so the cycle follows registry ids in
        // alphabetical order. The player and every MISC-category type are excluded.
        List<String> ids = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            if (!id.equals("minecraft:player") && type.getCategory() != MobCategory.MISC) {
                ids.add(id);
            }
        }
        ids.sort(String::compareTo);
        // Without a target box the index is not advanced either.
        if (!ids.isEmpty() && target != null) {
            // Advances and wraps: from -1 it goes to 0, and from the last index n-1 it goes back
            // to 0.
            entityIndex = Math.floorMod(entityIndex + 1, ids.size());
            target.setValue(ids.get(entityIndex));
        }
    }

    /**
     * Yields "" for non-deliveries, "here" for the player's spot, or dimension and raw box texts
     * joined by "|", for example "minecraft:the_nether|10|64|-5".
     */
    private String destination() {
        if (kind != JobForm.Kind.DELIVERY) {
            return "";
        }
        if (!elsewhere) {
            return "here";
        }
        return dimension() + "|" + value(x) + "|" + value(y) + "|" + value(z);
    }

    private JobForm form() {
        // The default branch covers the player-bounty kind.
        char letter = switch (kind) {
            case CONTRACT -> 'C';
            case DELIVERY -> 'D';
            case BOUNTY -> 'B';
            default -> 'P';
        };
        // JobForm owns the grammar and decides what a valid job looks like.
        return JobForm.parse(letter + ";" + value(target) + ";" + value(quantity) + ";"
                + destination());
    }

    private void post() {
        JobForm form = form();
        // A payout that is zero or negative, or a form that failed to parse, makes the press a
        // no-op.
        long pay = number(payout);
        if (form == null || pay <= 0) {
            return;
        }
        // The key embeds the encoded form and the pay, so editing any field changes the key and
        // tick drops the arming.
        press("post|" + form.encode() + "|" + pay,
                () -> intents.send(HubAction.JOB_POST, null, pay, 0, form.encode()));
    }

    /** Which contextual action a row offers - one list the button text and the send share. */
    private enum Act { NONE, CLAIM, HAND_IN, WITHDRAW }

    // The server's own state words - the wire reports strings, not booleans.
    private static final String OPEN = "command.neroeconomy.job_state.open";

    private static Act act(HubPage.Row row) {
        if (row == null) {
            return Act.NONE;
        }
        boolean open = OPEN.equals(row.arg(2));
        if (row.flag(JobsPages.FLAG_MINE)) {
            return open ? Act.WITHDRAW : Act.NONE;
        }
        if (row.flag(JobsPages.FLAG_CLAIMED_BY_ME)) {
            // A bounty has nothing to hand in.
            return "command.neroeconomy.job_type.bounty".equals(row.title()) ? Act.NONE
                    : Act.HAND_IN;
        }
        return open ? Act.CLAIM : Act.NONE;
    }

    /** Claiming takes one press; handing in and withdrawing take two. */
    private void act() {
        HubPage.Row row = selectedRow();
        switch (act(row)) {
            // row is non-null here, because act(null) is NONE.
            case CLAIM -> intents.send(HubAction.JOB_CLAIM, row.id(), 0, 0, "");
            // The "hand|id" and "withdraw|id" keys are the same strings tick and draw test with
            // armed.
            case HAND_IN -> press("hand|" + row.id(), () -> intents.send(HubAction.JOB_FULFIL,
                    row.id(), 0, 0, ""));
            case WITHDRAW -> press("withdraw|" + row.id(), () -> intents.send(HubAction.JOB_CANCEL,
                    row.id(), 0, 0, ""));
            default -> {
            }
        }
    }

    @Override
    void tick() {
        HubPage.Row row = selectedRow();
        if (primary != null) {
            Act act = act(row);
            // An armed action belongs to one row; selecting another drops it.
            if (!armedFor.isEmpty() && (row == null
                    || !armedFor.endsWith(String.valueOf(row.id())))) {
                disarm();
            }
            // The button is disabled whenever the selected row offers nothing, including when no
            // row is selected.
            primary.active = act != Act.NONE;
            // The last argument tells label whether this row's two-press action is currently
            // armed.
            label(primary, switch (act) {
                case CLAIM -> "gui.neroeconomy.hub.jobs.claim";
                case HAND_IN -> "gui.neroeconomy.hub.jobs.hand_in";
                case WITHDRAW -> "gui.neroeconomy.hub.jobs.withdraw";
                default -> "gui.neroeconomy.hub.jobs.no_action";
            }, row != null && (armed("hand|" + row.id()) || armed("withdraw|" + row.id())));
            release.active = row != null && row.flag(JobsPages.FLAG_CLAIMED_BY_ME); // only the holder releases
        }
        if (post != null) {
            JobForm form = form();
            long pay = number(payout);
            // The armed string must match the string post() fires.
            String what = form == null || pay <= 0 ? "" : "post|" + form.encode() + "|" + pay;
            // Any other armed key, such as one from before the form was edited, is dropped.
            if (!armedFor.isEmpty() && !armed(what)) {
                disarm();
            }
            post.active = !what.isEmpty();
            label(post, "gui.neroeconomy.hub.jobs.post_button", !what.isEmpty() && armed(what));
        }
    }

    /** The row's target, as the player means it. */
    private Component target(HubPage.Row row) {
        // arg(0) is the raw target, and FLAG_ITEM tells itemOrKey whether to resolve it as an
        // item.
        return itemOrKey(row.arg(0), row.flag(JobsPages.FLAG_ITEM));
    }

    @Override
    void draw(GuiGraphicsExtractor graphics) {
        // The counter of open jobs against the cap is drawn in every view, above both the list and
        // the form.
        screen.text(graphics, Component.translatable("gui.neroeconomy.hub.jobs.open",
                header("open_mine"), header("max_jobs")), 8, 37, 240, EconomyHubScreen.SUBTLE);
        if (view() == HubAction.JobsView.POST) {
            drawPost(graphics);
            return;
        }
        drawRows(graphics, "gui.neroeconomy.hub.jobs.empty", (row, rowY) -> {
            screen.icon(graphics, row.icon(), 10, rowY + 2);
            // A row is highlighted when its id equals the stored selection.
            boolean picked = row.id().equals(selected);
            // The money reserves its width first - the target is what gives way.
            Component pay = Component.translatable("gui.neroeconomy.hub.credits", row.num(1));
            // The pay is right-aligned at x 246. The title line starts at x 30 and gets 212 minus
            // the pay width, so a 40 px pay leaves 172 px for the title.
            int payWidth = screen.width(pay);
            screen.text(graphics, Component.translatable("gui.neroeconomy.hub.jobs.row",
                            Component.translatable(row.title()), row.num(0), target(row)),
                    30, rowY + 2, 212 - payWidth, picked ? EconomyHubScreen.SELECTED : EconomyHubScreen.TITLE);
            screen.textRight(graphics, pay, 246, rowY + 2, EconomyHubScreen.CREDIT);
            // House rows name their poster from arg(1). The same flag picks the row's
            // second-line colour and its tooltip.
            Component who = row.flag(JobsPages.FLAG_HOUSE) ? Component.translatable(row.arg(1))
                    : Component.translatable(row.flag(JobsPages.FLAG_MINE)
                            ? "gui.neroeconomy.hub.jobs.yours" : "gui.neroeconomy.hub.jobs.player");
            // Rows with a destination in arg(3) show it; an empty arg(3) means none.
            Component tail = row.arg(3).isEmpty()
                    ? Component.translatable("gui.neroeconomy.hub.jobs.row2", who,
                            Component.translatable(row.arg(2)), timeLeft(row.num(2)))
                    : Component.translatable("gui.neroeconomy.hub.jobs.row2_delivery", who,
                            Component.translatable(row.arg(2)), timeLeft(row.num(2)),
                            row.num(3), row.num(4), row.num(5), Component.literal(row.arg(3)));
            // House rows use their own fixed colour on this second line; all other rows use
            // SUBTLE.
            screen.text(graphics, tail, 30, rowY + 11, 216,
                    row.flag(JobsPages.FLAG_HOUSE) ? -11930 : EconomyHubScreen.SUBTLE);
        });
        // Page text sits at (54, 177), between the page buttons and the action button.
        drawPageText(graphics, 54, 177);

        // An armed action shows its confirmation; otherwise a hint for the selection.
        HubPage.Row row = selectedRow();
        Component out;
        // Confirmations keep the warning colour, and the hint branch switches to SUBTLE.
        int colour = EconomyHubScreen.WARNING;
        if (row != null && armed("hand|" + row.id())) {
            out = Component.translatable("gui.neroeconomy.hub.jobs.confirm_hand_in",
                    row.num(0), target(row), row.num(1));
        } else if (row != null && armed("withdraw|" + row.id())) {
            out = Component.translatable("gui.neroeconomy.hub.jobs.confirm_withdraw",
                    row.num(1));
        } else {
            colour = EconomyHubScreen.SUBTLE;
            out = Component.translatable(row == null ? "gui.neroeconomy.hub.jobs.pick"
                    : switch (act(row)) {
                        case CLAIM -> "gui.neroeconomy.hub.jobs.claim_hint";
                        case HAND_IN -> "gui.neroeconomy.hub.jobs.hand_in_hint";
                        case WITHDRAW -> "gui.neroeconomy.hub.jobs.withdraw_hint";
                        default -> "gui.neroeconomy.hub.jobs.nothing_hint";
                    });
        }
        // Wrapped into 138 px so it stays left of the action buttons at x 150.
        screen.wrapped(graphics, out, 8, 194, 138, colour);
    }

    private void drawPost(GuiGraphicsExtractor graphics) {
        // Only a delivery to "here" shows the server-reported coordinates and dimension.
        if (kind == JobForm.Kind.DELIVERY && !elsewhere) {
            // The position the server reports for the player.
            screen.text(graphics, Component.translatable("gui.neroeconomy.hub.jobs.here_at",
                            header("here_x"), header("here_y"), header("here_z"),
                            Component.literal(page.key("here_dim"))),
                    112, 107, 136, EconomyHubScreen.SUBTLE);
        }
        // The target reads back what it resolves to - a tag, an item, a creature -
        // so a typo is caught before posting.
        String text = value(target);
        Component read;
        if (text.isEmpty()) {
            read = Component.translatable("gui.neroeconomy.hub.jobs.target_hint");
        } else if (kind == JobForm.Kind.CONTRACT || kind == JobForm.Kind.DELIVERY) {
            // Tags beginning with "#" are not looked up and are only echoed back. tryParse yields
            // null for malformed text, which ends up as unknown.
            Identifier id = text.startsWith("#") ? null : Identifier.tryParse(text);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // An id that resolves to air is reported as unknown as well.
            read = text.startsWith("#")
                    ? Component.translatable("gui.neroeconomy.hub.jobs.target_tag", text)
                    : item == null || item == Items.AIR
                    ? Component.translatable("gui.neroeconomy.hub.jobs.target_unknown")
                    : Component.translatable("gui.neroeconomy.hub.jobs.target_ok", screen.itemName(text));
        } else if (kind == JobForm.Kind.BOUNTY) {
            // Any registered entity type resolves here, including those the cycler skips.
            Identifier id = Identifier.tryParse(text);
            EntityType<?> entity = id == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            read = entity == null ? Component.translatable("gui.neroeconomy.hub.jobs.target_unknown")
                    : Component.translatable("gui.neroeconomy.hub.jobs.target_ok",
                            entity.getDescription());
        } else {
            // Player names are not checked on the client; only a hint is shown.
            read = Component.translatable("gui.neroeconomy.hub.jobs.target_player_hint");
        }
        screen.text(graphics, read, 8, 140, 240, EconomyHubScreen.SUBTLE);

        JobForm form = form();
        long pay = number(payout);
        // An incomplete or invalid form shows the filing hint, with the job duration taken from
        // the "hours" header.
        if (form == null || pay <= 0) {
            screen.wrapped(graphics, Component.translatable(
                            "gui.neroeconomy.hub.jobs.form_hint", header("hours")),
                    8, 152, 240, EconomyHubScreen.SUBTLE);
            return;
        }
        // How much goes into escrow and for how many hours.
        screen.wrapped(graphics, Component.translatable("gui.neroeconomy.hub.jobs.escrow",
                        pay, header("hours")), 8, 152, 240, EconomyHubScreen.TITLE);
        // Built exactly as in post() and tick, so the confirmation appears only while that same
        // post is armed.
        String fired = "post|" + form.encode() + "|" + pay;
        if (armed(fired)) {
            // The confirmation is drawn to the right of the post button, starting at x 92.
            screen.wrapped(graphics, Component.translatable("gui.neroeconomy.hub.jobs.confirm_post",
                    pay, form.quantity()), 92, 194, 156, EconomyHubScreen.WARNING);
        }
    }

    @Override
    Component tooltipAt(int mouseX, int mouseY) {
        // Only list rows have tooltips; house rows get a different text from player rows.
        HubPage.Row row = rowAt(mouseX, mouseY);
        if (row == null) {
            return null;
        }
        return Component.translatable(row.flag(JobsPages.FLAG_HOUSE) ? "gui.neroeconomy.hub.jobs.house.tooltip"
                : "gui.neroeconomy.hub.jobs.row.tooltip");
    }
}
