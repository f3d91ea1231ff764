// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline (I): a plain replacement written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class RenderPipeline {
    protected RenderPipeline() {}
}
