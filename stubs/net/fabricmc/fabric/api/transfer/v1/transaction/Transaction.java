// Stand-in for net.fabricmc.fabric.api.transfer.v1.transaction.Transaction: one outer transaction; closing it
// without commit aborts it.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean closed;

    private Transaction() {}

    public static Transaction openOuter() { return new Transaction(); }

    @Override
    public void addCloseCallback(CloseCallback callback) { callbacks.add(callback); }

    public void commit() { close(Result.COMMITTED); }

    @Override
    public void close() { close(Result.ABORTED); }

    private void close(Result result) {
        if (closed) {
            return;
        }
        closed = true;
        // Latest first, so undoing restores the oldest state last.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onClose(this, result);
        }
    }
}
