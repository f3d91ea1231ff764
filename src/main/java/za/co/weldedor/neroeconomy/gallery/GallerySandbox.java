package za.co.weldedor.neroeconomy.gallery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.economy.EconomySection;

/**
 * Everything a gallery build puts in the world - sample rows, placed blocks
 * and spawned labels - so it can be taken back later, after a restart.
 */
public final class GallerySandbox extends EconomySection {
    public static final Codec<GallerySandbox> CODEC = codec();

    /** Cap on recorded blocks. */
    public static final int MAX_BLOCKS = 8192;

    /** Cap on recorded labels. */
    public static final int MAX_LABELS = 64;

    /** Role of the title label. */
    public static final String ROLE_TITLE = "title";

    /** Role of the loop's label. */
    public static final String ROLE_LOOP = "loop";

    /** Prefix of a ticker's labels - {@code ticker/<index>}. */
    public static final String ROLE_TICKER = "ticker/";

    public record Row(UUID id, boolean sell, String itemId, int quantity, long unitPrice) {
    }

    public record Label(UUID entity, String role) {
    }

    /** What a clear took down. */
    public record Cleared(int rows, Map<Long, String> blocks, List<Label> labels) {
        public Cleared {
            // These copies let clear() empty the live collections right after building this record
            // without emptying the record too.
            blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
            labels = List.copyOf(labels);
        }
    }

    /** The seeded rows, and the blocks and labels the gallery placed. */
    private final List<Row> rows = new ArrayList<>();
    private final Map<Long, String> blocks = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private boolean built;
    private long builtAt;

    /**
     * The row id for a sample row: a name-based UUID of the row's index, so a
     * repeat build gets the same ids.
     */
    public static UUID rowId(int index) {
        // The id depends only on the index, so it stays the same across rebuilds and restarts.
        return UUID.nameUUIDFromBytes(("neroeconomy:gallery/row/" + index).getBytes(StandardCharsets.UTF_8));
    }

    /** The ticker index a label's role names, or -1 for the rest. */
    public static int tickerIndex(String role) {
        if (role == null || !role.startsWith(ROLE_TICKER)) {
            return -1;
        }
        try {
            // Any suffix that does not parse as an int, including an empty one, gives -1.
            return Integer.parseInt(role.substring(ROLE_TICKER.length()));
        } catch (NumberFormatException notATicker) {
            return -1;
        }
    }

    /** Whether a gallery build is recorded here. */
    public synchronized boolean built() {
        return built;
    }

    /** When the build landed; zero when not built. */
    public synchronized long builtAt() {
        return built ? builtAt : 0L;
    }

    /**
     * Marks the dimension built and rewrites its rows to {@link
     * GallerySamples}'s.
     */
    public synchronized void seed(long now) {
        // Only the rows are replaced. Recorded blocks and labels stay until clear().
        rows.clear();
        List<GallerySamples.BoardRow> samples = GallerySamples.BOARD_ROWS;
        for (int i = 0; i < samples.size(); i++) {
            GallerySamples.BoardRow sample = samples.get(i);
            rows.add(new Row(rowId(i), sample.sell(), sample.itemId(), sample.quantity(), sample.unitPrice()));
        }
        built = true;
        builtAt = now;
        setDirty();
    }

    /**
     * Records a block the gallery placed.
     *
     * @return false for an empty block, or for a new position past the cap
     */
    public synchronized boolean recordBlock(long pos, String block) {
        if (block == null || block.isEmpty()) {
            return false;
        }
        // A known position can be recorded again even at the cap. Its block is overwritten, but
        // the position keeps its original place in the order.
        if (!blocks.containsKey(pos) && blocks.size() >= MAX_BLOCKS) {
            return false;
        }
        blocks.put(pos, block);
        setDirty();
        return true;
    }

    /** Records a label entity the gallery spawned; false when invalid or past the cap. */
    public synchronized boolean recordLabel(UUID entity, String role) {
        // Duplicates are not checked, so one entity recorded twice takes two of the 64 slots.
        if (entity == null || role == null || role.isEmpty() || labels.size() >= MAX_LABELS) {
            return false;
        }
        labels.add(new Label(entity, role));
        setDirty();
        return true;
    }

    /** Rows of one side whose item id contains the needle, ignoring case. */
    public synchronized List<Row> rows(boolean sell, String needle) {
        // A null or blank needle matches every row on that side. The needle is trimmed and
        // lower-cased before matching.
        String match = needle == null ? "" : needle.toLowerCase(Locale.ROOT).trim();
        List<Row> out = new ArrayList<>();
        for (Row row : rows) {
            if (row.sell() == sell && (match.isEmpty() || row.itemId().toLowerCase(Locale.ROOT).contains(match))) {
                out.add(row);
            }
        }
        return out;
    }

    /** A copy of the recorded blocks. */
    public synchronized Map<Long, String> blocks() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
    }

    public synchronized List<Label> labels() {
        return List.copyOf(labels);
    }

    /**
     * Empties the record and reports what it held, so the caller can remove
     * exactly these blocks and labels.
     */
    public synchronized Cleared clear() {
        // This is built before clearing. Cleared copies the collections, so it reports exactly
        // what was held.
        Cleared cleared = new Cleared(rows.size(), blocks, labels);
        // The section is marked for saving only when something was held, so clearing an empty
        // section changes nothing.
        boolean changed = built || !rows.isEmpty() || !blocks.isEmpty() || !labels.isEmpty();
        built = false;
        builtAt = 0L;
        rows.clear();
        blocks.clear();
        labels.clear();
        if (changed) {
            setDirty();
        }
        return cleared;
    }

    @Override
    public synchronized boolean isEmpty() {
        // The built flag alone keeps the section non-empty, even with no rows, blocks or labels.
        return !built && rows.isEmpty() && blocks.isEmpty() && labels.isEmpty();
    }

    private record RowData(String id, boolean sell, String item, int quantity, long price) {
        static final Codec<RowData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(RowData::id),
                Codec.BOOL.fieldOf("sell").forGetter(RowData::sell),
                Codec.STRING.fieldOf("item").forGetter(RowData::item),
                Codec.INT.fieldOf("quantity").forGetter(RowData::quantity),
                Codec.LONG.fieldOf("price").forGetter(RowData::price))
                .apply(i, RowData::new));
    }

    private record BlockData(long pos, String block) {
        static final Codec<BlockData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(BlockData::pos),
                Codec.STRING.fieldOf("block").forGetter(BlockData::block))
                .apply(i, BlockData::new));
    }

    private record LabelData(String entity, String role) {
        static final Codec<LabelData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("entity").forGetter(LabelData::entity),
                Codec.STRING.fieldOf("role").forGetter(LabelData::role))
                .apply(i, LabelData::new));
    }

    private static Codec<GallerySandbox> codec() {
        // Every field is optional, so data missing a field loads it as unbuilt, zero or empty.
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("built", false).forGetter(section -> section.built),
                Codec.LONG.optionalFieldOf("built_at", 0L).forGetter(section -> section.builtAt),
                RowData.CODEC.listOf().optionalFieldOf("rows", List.of()).forGetter(GallerySandbox::rowData),
                BlockData.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(GallerySandbox::blockData),
                LabelData.CODEC.listOf().optionalFieldOf("labels", List.of()).forGetter(GallerySandbox::labelData))
                .apply(instance, GallerySandbox::fromData));
    }

    /**
     * Each of these getters takes the lock on its own during encoding. Each list is a consistent
     * snapshot, but the three are not taken together.
     */
    private synchronized List<RowData> rowData() {
        List<RowData> out = new ArrayList<>(rows.size());
        for (Row row : rows) {
            out.add(new RowData(row.id().toString(), row.sell(), row.itemId(), row.quantity(), row.unitPrice()));
        }
        return out;
    }

    private synchronized List<BlockData> blockData() {
        List<BlockData> out = new ArrayList<>(blocks.size());
        blocks.forEach((pos, block) -> out.add(new BlockData(pos, block)));
        return out;
    }

    private synchronized List<LabelData> labelData() {
        List<LabelData> out = new ArrayList<>(labels.size());
        for (Label label : labels) {
            out.add(new LabelData(label.entity().toString(), label.role()));
        }
        return out;
    }

    private static GallerySandbox fromData(boolean built, long builtAt, List<RowData> rows, List<BlockData> blocks,
            List<LabelData> labels) {
        GallerySandbox section = new GallerySandbox();
        section.built = built;
        // A negative saved time loads as zero.
        section.builtAt = Math.max(0L, builtAt);
        for (RowData row : rows) {
            UUID id = parse(row.id());
            // Loading drops rows with an unreadable id, an empty item, or a non-positive quantity
            // or price. The sample rows pass all of these checks.
            if (id != null && row.quantity() > 0 && row.price() > 0L && !row.item().isEmpty()) {
                section.rows.add(new Row(id, row.sell(), row.item(), row.quantity(), row.price()));
            }
        }
        for (BlockData block : blocks) {
            // Entries past the cap are skipped. A repeated position overwrites the earlier one
            // without adding to the count.
            if (section.blocks.size() >= MAX_BLOCKS || block.block().isEmpty()) {
                continue;
            }
            section.blocks.put(block.pos(), block.block());
        }
        for (LabelData label : labels) {
            UUID entity = parse(label.entity());
            // Labels with an unreadable entity id or an empty role are dropped, as is every label
            // past the cap.
            if (entity != null && section.labels.size() < MAX_LABELS && !label.role().isEmpty()) {
                section.labels.add(new Label(entity, label.role()));
            }
        }
        return section;
    }

    private static UUID parse(String text) {
        try {
            // Malformed text yields null, so one bad entry is skipped instead of failing the whole
            // load.
            return UUID.fromString(text);
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }
}
