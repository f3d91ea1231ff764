// Stand-in for net.minecraftforge.common.capabilities.Capability: a token naming one kind of capability.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    Capability() {}
}
