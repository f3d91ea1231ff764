/*
 * Result of a post, with the new row on success; a refusal carries a null row and a zero fee.
 */
package za.co.weldedor.neroeconomy.market;

public record Posted<T>(PostResult result, T row, long feeCharged) {
    static <T> Posted<T> refused(PostResult result) {
        return new Posted<>(result, null, 0L);
    }

    static <T> Posted<T> success(T row, long feeCharged) {
        return new Posted<>(PostResult.SUCCESS, row, feeCharged);
    }
}
