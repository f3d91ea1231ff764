// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (I): a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) { }
    protected MultiPlayerGameMode() {}
}
