// Stand-in for net.fabricmc.fabric.api.transfer.v1.storage.Storage: something resources can be moved into and out of.
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface Storage<T> {
    /** Puts up to maxAmount in; returns how much went in. */
    long insert(T resource, long maxAmount, TransactionContext transaction);

    /** Takes up to maxAmount out; returns how much came out. */
    long extract(T resource, long maxAmount, TransactionContext transaction);
}
