// Stand-in for net.minecraft.util.FormattedCharSequence (I): a plain replacement written from the mod's calls.
package net.minecraft.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface FormattedCharSequence {
}
