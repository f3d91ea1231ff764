/*
 * Produces a deterministic byte stream from HMAC-SHA256 keyed by the secret. Each 32-byte block is
 * the MAC of a fixed prefix (length-prefixed handler, step, length-prefixed label) followed by an
 * 8-byte big-endian counter. nextByte hands out block bytes and refills on exhaustion. Every other
 * draw is built from nextByte, so the sequence of calls decides which bytes each value consumes.
 */
package za.co.weldedor.neroeconomy.simulation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Minecraft-independent HMAC-SHA256 byte stream for deterministic autonomous drift. Callers provide
 * a world secret and a stable string path, so replays choose the same stream. The output has
 * 32 bytes per stream block and starts at counter 0.
 */
public final class SimRandom {
    private static final String ALGORITHM = "HmacSHA256";
    private static final int BLOCK = 32;

    private final Mac mac;
    private final byte[] prefix;
    private final byte[] block = new byte[BLOCK];
    private long counter;
    /**
     * Starting at BLOCK forces the first nextByte to compute block 0.
     */
    private int used = BLOCK;

    private SimRandom(byte[] secret, String handler, long step, String label) {
        if (secret == null || secret.length == 0 || handler == null || label == null) {
            throw new IllegalArgumentException("random source");
        }
        try {
            mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret, ALGORITHM));
        } catch (NoSuchAlgorithmException | InvalidKeyException impossible) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", impossible);
        }
        byte[] handlerBytes = handler.getBytes(StandardCharsets.UTF_8);
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        // Length prefixes keep handler "ab" with label "c" distinct from handler "a" with label
        // "bc".
        prefix = ByteBuffer.allocate(4 + handlerBytes.length + 8 + 4 + labelBytes.length)
                .putInt(handlerBytes.length)
                .put(handlerBytes)
                .putLong(step)
                .putInt(labelBytes.length)
                .put(labelBytes)
                .array();
    }

    public static SimRandom of(byte[] secret, String handler, long step, String label) {
        return new SimRandom(secret, handler, step, label);
    }

    public static byte[] bytes(byte[] secret, String handler, long step, String label) {
        byte[] out = new byte[BLOCK];
        // Returns exactly block 0 of the stream.
        of(secret, handler, step, label).nextBytes(out);
        return out;
    }

    public void nextBytes(byte[] out) {
        for (int index = 0; index < out.length; index++) out[index] = nextByte();
    }

    public long nextLong() {
        long value = 0;
        // Big-endian assembly of the next eight stream bytes.
        for (int index = 0; index < 8; index++) value = (value << 8) | (nextByte() & 0xFFL);
        return value;
    }

    public int nextInt() {
        // Takes the high 32 bits of a fresh long.
        return (int) (nextLong() >>> 32);
    }

    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound");
        // The result is below bound, so it always fits an int.
        return (int) nextLong(bound);
    }

    /** Unbiased long in [0, bound) by rejection sampling. */
    public long nextLong(long bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound");
        // limit makes the count of accepted values a multiple of bound. For bound 3, MAX % 3 is 1,
        // so limit is MAX - 2; for bound 4, limit is MAX and nothing is rejected.
        long limit = Long.MAX_VALUE - ((Long.MAX_VALUE % bound) + 1) % bound;
        long value;
        // Masking off the sign bit leaves a uniform 63-bit value.
        do value = nextLong() & Long.MAX_VALUE; while (value > limit);
        return value % bound;
    }

    /** IEEE double with 53 fresh uniform bits in [0, 1). */
    public double nextDouble() {
        // The top 53 bits are scaled by 2^-53.
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    public boolean nextBoolean() {
        // Consumes a whole byte for one bit.
        return (nextByte() & 1) != 0;
    }

    /** Box-Muller; u is in (0, 1], so the logarithm is finite. */
    public double nextGaussian() {
        double u = 1.0 - nextDouble();
        double v = nextDouble();
        // Only the cosine branch is used, so each call costs two doubles, i.e. 16 bytes.
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * v);
    }

    private byte nextByte() {
        if (used == BLOCK) {
            mac.update(prefix);
            mac.update(ByteBuffer.allocate(8).putLong(counter++).array());
            // doFinal also resets the Mac for the next block.
            byte[] next = mac.doFinal();
            System.arraycopy(next, 0, block, 0, BLOCK);
            used = 0;
        }
        return block[used++];
    }
}
