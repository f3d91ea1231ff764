// Stand-in for net.minecraft.world.InteractionHand (P): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum InteractionHand {
    MAIN_HAND;
}
