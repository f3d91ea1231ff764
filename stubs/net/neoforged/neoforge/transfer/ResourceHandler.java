// Stand-in for net.neoforged.neoforge.transfer.ResourceHandler: indexed slots of a resource that hoppers and pipes insert into and extract from.
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
    int size();

    /** Inserts up to amount of the resource at the index; returns how much went in. (Here it commits at once.) */
    int insert(int index, T resource, int amount);

    /** Takes up to amount of the resource from the index; returns how much came out. (Here it commits at once.) */
    int extract(int index, T resource, int amount);
}
