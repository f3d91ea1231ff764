// Stand-in for net.minecraftforge.api.distmarker.Dist: which physical side runs (the host is always a client with a server).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT;
}
