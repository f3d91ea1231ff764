// Stand-in for net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext: an open transaction that
// storages tell to undo their changes if it is aborted.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    void addCloseCallback(CloseCallback callback);

    interface CloseCallback {
        void onClose(TransactionContext transaction, Result result);
    }

    enum Result {
        ABORTED, COMMITTED;

        public boolean wasCommitted() { return this == COMMITTED; }
    }
}
