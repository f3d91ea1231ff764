// Stand-in for net.minecraft.client.player.LocalPlayer (I): a plain replacement written from the mod's calls.
package net.minecraft.client.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LocalPlayer extends AbstractClientPlayer {
    private float yRot;
    private float xRot;

    /** Moves and turns the player at once (in the game a member of Entity). */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Eye height of a standing player (in the game a member of Entity). */
    public float getEyeHeight() { return 1.62f; }

    protected LocalPlayer() {}
}
