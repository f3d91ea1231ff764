/*
 * Encodes and decodes a hub page sent from server to client. write emits five header varints, then
 * the rows (id, icon, title, args, numbers, flags), then the named numbers, the named strings and
 * the numeric series; read must consume the fields in exactly that order. On read, every
 * collection size goes through count, which rejects negative or oversized values before any list
 * or array is allocated. Header maps are rebuilt as LinkedHashMap, so entries keep their wire
 * order.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;

/**
 * Clientbound hub page. Every count is bounded before it allocates and length-prefixed
 * strings are hard-capped.
 */
public record HubPagePayload(HubPage page) implements CustomPacketPayload {
    /**
     * Payload id neroeconomy:hub_page, returned by type().
     */
    public static final Type<HubPagePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("neroeconomy", "hub_page"));

    /**
     * Binds write and read into the codec the network layer uses for this payload.
     */
    public static final StreamCodec<FriendlyByteBuf, HubPagePayload> STREAM_CODEC =
            StreamCodec.of(HubPagePayload::write, HubPagePayload::read);

    public static void write(FriendlyByteBuf buf, HubPagePayload payload) {
        // Serializes payload.page.capped() rather than the raw page; read rejects counts above the
        // MAX_ constants, so whatever is written must fit them.
        HubPage page = payload.page.capped();
        buf.writeVarInt(page.containerId());
        buf.writeVarInt(page.revision());
        // The tab travels as its ordinal and is rebuilt with HubTab.byOrdinal, so both sides need
        // the same enum order.
        buf.writeVarInt(page.tab().ordinal());
        buf.writeVarInt(page.page());
        buf.writeVarInt(page.pageCount());
        buf.writeVarInt(page.rows().size());
        for (HubPage.Row row : page.rows()) {
            buf.writeUUID(row.id());
            // Each writeUtf maximum here is paired with the same constant in the matching readUtf,
            // so changing one side alone breaks decoding.
            buf.writeUtf(row.icon(), HubPage.MAX_ICON);
            buf.writeUtf(row.title(), HubPage.MAX_STRING);
            buf.writeVarInt(row.args().size());
            for (String arg : row.args()) {
                buf.writeUtf(arg, HubPage.MAX_STRING);
            }
            long[] numbers = row.nums();
            buf.writeVarInt(numbers.length);
            for (long number : numbers) {
                buf.writeVarLong(number);
            }
            // Flags come last in a row; read takes them as the final Row constructor argument.
            buf.writeVarInt(row.flags());
        }
        buf.writeVarInt(page.numbers().size());
        for (Map.Entry<String, Long> entry : page.numbers().entrySet()) {
            buf.writeUtf(entry.getKey(), HubPage.MAX_HEADER_NAME);
            buf.writeVarLong(entry.getValue());
        }
        buf.writeVarInt(page.keys().size());
        for (Map.Entry<String, String> entry : page.keys().entrySet()) {
            buf.writeUtf(entry.getKey(), HubPage.MAX_HEADER_NAME);
            buf.writeUtf(entry.getValue(), HubPage.MAX_STRING);
        }
        long[] series = page.series();
        buf.writeVarInt(series.length);
        for (long sample : series) {
            buf.writeVarLong(sample);
        }
    }

    /**
     * Upper bound is inclusive: with a cap of 10, a value of 10 is accepted, while 11 or -1 throw
     * and abort the whole decode.
     */
    private static int count(FriendlyByteBuf buf, int cap) {
        int value = buf.readVarInt();
        if (value < 0 || value > cap) {
            throw new IllegalArgumentException("Hub page count out of bounds");
        }
        return value;
    }

    /**
     * The containerId, revision, page and pageCount header ints are read without bounds; only
     * collection sizes are checked.
     */
    public static HubPagePayload read(FriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        int revision = buf.readVarInt();
        HubTab tab = HubTab.byOrdinal(buf.readVarInt());
        int page = buf.readVarInt();
        int pageCount = buf.readVarInt();
        int rows = count(buf, HubPage.MAX_ROWS);
        // Capacity comes from a bounded count, so a forged size cannot force a huge allocation.
        List<HubPage.Row> decoded = new ArrayList<>(rows);
        for (int index = 0; index < rows; index++) {
            UUID id = buf.readUUID();
            String icon = buf.readUtf(HubPage.MAX_ICON);
            String title = buf.readUtf(HubPage.MAX_STRING);
            int argCount = count(buf, HubPage.MAX_ARGS);
            List<String> args = new ArrayList<>(argCount);
            for (int arg = 0; arg < argCount; arg++) {
                args.add(buf.readUtf(HubPage.MAX_STRING));
            }
            int numCount = count(buf, HubPage.MAX_NUMS);
            long[] numbers = new long[numCount];
            for (int number = 0; number < numCount; number++) {
                numbers[number] = buf.readVarLong();
            }
            // Java evaluates arguments left to right, so the flags varint is read after the
            // numbers, matching write.
            decoded.add(new HubPage.Row(id, icon, title, args, numbers, buf.readVarInt()));
        }
        int numberCount = count(buf, HubPage.MAX_HEADER_NUMBERS);
        // If a key repeats on the wire, put overwrites the earlier value, so the map can end up
        // smaller than numberCount.
        Map<String, Long> numbers = new LinkedHashMap<>();
        for (int index = 0; index < numberCount; index++) {
            numbers.put(buf.readUtf(HubPage.MAX_HEADER_NAME), buf.readVarLong());
        }
        int keyCount = count(buf, HubPage.MAX_HEADER_KEYS);
        Map<String, String> keys = new LinkedHashMap<>();
        for (int index = 0; index < keyCount; index++) {
            keys.put(buf.readUtf(HubPage.MAX_HEADER_NAME), buf.readUtf(HubPage.MAX_STRING));
        }
        int seriesCount = count(buf, HubPage.MAX_SERIES);
        long[] series = new long[seriesCount];
        for (int index = 0; index < seriesCount; index++) {
            series[index] = buf.readVarLong();
        }
        return new HubPagePayload(new HubPage(containerId, revision, tab, page, pageCount,
                decoded, numbers, keys, series));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
