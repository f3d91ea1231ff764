package za.co.weldedor.neroeconomy.book;

/** Total quantity and value for one item. */
public record ItemVolume(long quantity, long value) {
}
