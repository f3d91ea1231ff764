// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline: a named way of drawing (nothing is drawn here).
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
