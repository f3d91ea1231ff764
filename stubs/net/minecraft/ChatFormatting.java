// Stand-in for net.minecraft.ChatFormatting (I): a plain replacement written from the mod's calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum ChatFormatting {
    GREEN, RED, AQUA, YELLOW, GRAY;
}
