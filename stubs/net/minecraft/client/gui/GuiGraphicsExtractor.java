// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { }
    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) { }
    public void item(ItemStack stack, int x, int y) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { }
    public void fill(int x1, int y1, int x2, int y2, int color) { }
    protected GuiGraphicsExtractor() {}
}
