// Stand-in for net.neoforged.api.distmarker.Dist: which physical side runs (the host is always a client with a server).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT;
}
