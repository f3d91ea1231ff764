// Stand-in for net.minecraft.client.Minecraft (I): a plain replacement written from the mod's calls.
package net.minecraft.client;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    public void execute(Runnable task) { }
    public Gui gui;
    public static Minecraft getInstance() { return null; }
    public LocalPlayer player;
    public Options options;
    public MultiPlayerGameMode gameMode;
    public ClientLevel level;
    public ClientPacketListener getConnection() { return null; }
    public File gameDirectory = new File(".");
    private final RenderTarget mainRenderTarget = new RenderTarget();
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    protected Minecraft() {}
}
