// Stand-in for net.minecraft.world.InteractionResult (P): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface InteractionResult {
    InteractionResult.Pass PASS = null;
    InteractionResult.Success SUCCESS = null;
    InteractionResult.Fail FAIL = null;
    public record Fail () implements InteractionResult {
    }
    public record Pass () implements InteractionResult {
    }
    public record Success () implements InteractionResult {
    }
}
