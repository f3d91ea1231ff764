// Stand-in for net.minecraft.client.player.AbstractClientPlayer (I): a plain replacement written from the mod's calls.
package net.minecraft.client.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer() {
        super(null, "player");
    }
}
