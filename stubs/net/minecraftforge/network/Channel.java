// Stand-in for net.minecraftforge.network.Channel (I): a plain replacement written from the mod's calls.
package net.minecraftforge.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Channel <MSG> {
    public void send(MSG message, PacketDistributor.PacketTarget target) { }
    protected Channel() {}
}
