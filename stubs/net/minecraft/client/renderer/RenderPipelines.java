// Stand-in for net.minecraft.client.renderer.RenderPipelines (I): a plain replacement written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderPipelines {
    public static RenderPipeline GUI_TEXTURED = null;
    protected RenderPipelines() {}
}
